/*
 * Works like the batch loader, but fetches the list of available financial years and takes no
 * argument. The HTTP call runs on a SwingWorker thread, and done, on the event dispatch thread,
 * delivers either the years or the failure to a callback.
 */
package com.brirevan.cougar.utils.form16signer.task;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.service.HttpService;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinancialYearLoaderTask extends SwingWorker<List<Integer>, Void>
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    private HttpService httpService;

    private Callback<List<Integer>> doneCallback;

    private Callback<Throwable> exceptionCallback;

    public FinancialYearLoaderTask(HttpService httpService, Callback<List<Integer>> doneCallback, Callback<Throwable> exceptionCallback)
    {
        this.httpService = httpService;
        this.doneCallback = doneCallback;
        this.exceptionCallback = exceptionCallback;
    }

    @Override
    protected List<Integer> doInBackground() throws Exception
    {
        logger.debug("Loading financial years...");
        List<Integer> years = httpService.getFinancialYears();
        logger.debug("Loaded: {}.", years);

        return years;
    }

    @Override
    protected void done()
    {
        logger.debug("Adding records...");

        try
        {
            super.done();
            // get() returns without waiting, since done only runs after doInBackground has ended;
            // a failure there surfaces as the exceptions caught below.
            final List<Integer> years = get();

            doneCallback.handle(years);
        }
        catch (ExecutionException e)
        {
            // ExecutionException wraps whatever getFinancialYears threw, and the callback gets
            // that original cause.
            exceptionCallback.handle(e.getCause());
        }
        catch (Exception e)
        {
            exceptionCallback.handle(e);
        }
    }
}
