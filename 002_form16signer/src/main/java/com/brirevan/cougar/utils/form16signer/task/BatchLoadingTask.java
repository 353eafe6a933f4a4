/*
 * Fetches the batches of one financial year on a SwingWorker thread and passes the list, or the
 * failure, to one of two callbacks. doInBackground makes the HTTP call off the event thread, and
 * done then runs on the event dispatch thread, so either callback may update Swing components.
 */
package com.brirevan.cougar.utils.form16signer.task;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.service.HttpService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchLoadingTask extends SwingWorker<List<Map<String, Object>>, Void>
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    private HttpService httpService;

    private Callback<List<Map<String, Object>>> doneCallback;

    private Callback<Throwable> exceptionCallback;

    private Integer financialYear;

    public BatchLoadingTask(HttpService httpService, Callback<List<Map<String, Object>>> doneCallback,
                            Callback<Throwable> exceptionCallback, Integer financialYear)
    {
        this.httpService = httpService;
        this.doneCallback = doneCallback;
        this.exceptionCallback = exceptionCallback;
        this.financialYear = financialYear;
    }

    @Override
    protected List<Map<String, Object>> doInBackground() throws Exception
    {
        logger.debug("Loading batches...");
        // Any exception thrown here is captured by SwingWorker and comes back out of get() in
        // done, wrapped in an ExecutionException.
        List<Map<String, Object>> batches = httpService.getBatches(financialYear);
        logger.debug("Loaded: {}.", batches);

        return batches;
    }

    @Override
    protected void done()
    {
        logger.debug("Adding records...");

        try
        {
            super.done();
            final List<Map<String, Object>> batches = get();

            doneCallback.handle(batches);
        }
        catch (ExecutionException e)
        {
            // Unwraps the exception so the callback receives the original failure from getBatches
            // rather than the wrapper.
            exceptionCallback.handle(e.getCause());
        }
        catch (Exception e)
        {
            exceptionCallback.handle(e);
        }
    }
}
