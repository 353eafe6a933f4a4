/*
 * Signs all sub batches of one batch record in the background. doInBackground queues one
 * SignerThread per sub batch id on a two-thread pool and polls until they finish, and done then
 * reports on the event dispatch thread. Those threads share the record and table model and write
 * progress into them keyed by sub batch id, so at most two sub batches move through download,
 * signing and upload at once.
 */
package com.brirevan.cougar.utils.form16signer.task;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.model.table.Record;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.brirevan.cougar.utils.form16signer.service.PDFService;
import com.brirevan.cougar.utils.form16signer.swing.table.BatchModel;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerTask extends SwingWorker<Void, Void>
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    private HttpService httpService;
    private PDFService pdfService;
    private Record record;
    private BatchModel model;
    private String alias;
    private Callback<Void> doneCallback;
    private Callback<Throwable> exceptionCallback;
    private JsonService jsonService;

    public SignerTask(HttpService httpService, PDFService pdfService, JsonService jsonService, BatchModel model, Record record, String alias, Callback<Void> doneCallback, Callback<Throwable> exceptionCallback)
    {
        this.httpService = httpService;
        this.pdfService = pdfService;
        this.record = record;
        this.model = model;
        this.alias = alias;
        this.doneCallback = doneCallback;
        this.exceptionCallback = exceptionCallback;
        this.jsonService = jsonService;
    }

    /**
     * Processes each sub batch of the record on a small thread pool and waits for all of them.
     */
    @Override
    protected Void doInBackground() throws Exception
    {
        logger.info("Starting signer for batch: {}", record);

        ExecutorService executor = Executors.newFixedThreadPool(2);
        for (String subBatch : record.getSubBatchList())
        {
            // Each sub batch list entry must parse as an int; a non-numeric entry throws
            // NumberFormatException here and ends doInBackground.
            final SignerThread signerThread = new SignerThread(httpService, pdfService, jsonService, record, model, alias, Integer.parseInt(subBatch));
            executor.execute(signerThread);
        }
        // shutdown lets the queued tasks run to completion while refusing new ones, which is what
        // lets isTerminated eventually become true.
        executor.shutdown();

        while (!executor.isTerminated())
            Thread.sleep(2500);

        logger.info("Exiting signer for batch: {}", record);

        return null;
    }

    @Override
    protected void done()
    {
        try
        {
            get();

            // Failures inside each SignerThread's try block are logged and shown through the model
            // rather than thrown, so this callback fires even when sub batches fail.
            doneCallback.handle(null);
        }
        catch (ExecutionException e)
        {
            exceptionCallback.handle(e.getCause());
        }
        catch (Exception e)
        {
            exceptionCallback.handle(e);
        }
    }
}
