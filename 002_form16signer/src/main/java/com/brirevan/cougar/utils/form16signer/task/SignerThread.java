/*
 * Runs the whole pipeline for one sub batch of a batch record. It fetches the signer context for
 * the record's year and creates a fresh work directory under the system temp folder. It then
 * optionally downloads file passwords, downloads and unzips the sub batch, signs the PDFs, and
 * zips and uploads the result. Each stage reports its state to the shared table model and its
 * percentage to the shared record, keyed by sub batch id, and sends a numeric status to the
 * server. Network steps go through retryable, which repeats calls that fail with a retryable
 * ApplicationException. Afterwards the work directory is deleted and a final status is recorded,
 * on success and failure alike.
 */
package com.brirevan.cougar.utils.form16signer.task;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.misc.ProgressResult;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.FilePassword;
import com.brirevan.cougar.utils.form16signer.model.table.Record;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.brirevan.cougar.utils.form16signer.service.PDFService;
import com.brirevan.cougar.utils.form16signer.swing.table.BatchModel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerThread implements Runnable
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    private HttpService httpService;

    private PDFService pdfService;

    private JsonService jsonService;

    private Record record;

    private BatchModel model;

    private String alias;

    /**
     * The sub batch being processed; every progress, status and HTTP call in this class is keyed
     * by it together with the record's batch id.
     */
    private Integer subBatchId;

    public SignerThread(HttpService httpService, PDFService pdfService, JsonService jsonService, Record record, BatchModel model, String alias, int subBatchId)
    {
        this.httpService = httpService;
        this.pdfService = pdfService;
        this.jsonService = jsonService;
        this.record = record;
        this.model = model;
        this.alias = alias;
        this.subBatchId = subBatchId;
    }

    /**
     * The stages run strictly in order: context, passwords, download, sign, upload. A failure in
     * any one skips the rest, and completed stays false, so the finally block reports an error.
     */
    @Override
    public void run()
    {
        logger.info("Processing: {}", record);
        boolean completed = false;
        File workDir = null;

        final Integer batchId = record.getId();
        final Integer year = record.getYear();

        try
        {
            model.setStatus(record.getId(), subBatchId, Record.Status.PROCESSING);
            logger.debug("Loading signer context");
            final Map<String, Object> ctx = httpService.getSignerContext(record.getYear());
            // The context map from the server also carries the chosen key alias into signDir; it
            // must be mutable, since put is called on it.
            ctx.put("key-alias", alias);

            File userTmp = new File(System.getProperty("java.io.tmpdir"));
            File appTmp = new File(userTmp, "com.brirevan.cougar.utils.form16signer");

            // Picks a random UUID directory name, trying again if one already exists, so each run
            // gets its own directory even when sub batches run concurrently.
            do
            {
                workDir = new File(appTmp, UUID.randomUUID().toString());
            }
            while (workDir.exists());

            logger.debug("Using base directory: {}", workDir);

            workDir.mkdirs();

            File sourceZip = new File(workDir, "source.zip");
            File source = new File(workDir, "source");
            // Passwords are fetched before the download because signDir and the zipped output both
            // take them; pwds stays null when the context does not ask for encryption.
            Map<String, FilePassword> pwds = downloadPasswords(batchId, year, ctx);
            download(batchId, year, ctx, sourceZip, source);

            File out = new File(workDir, "out");
            try
            {
                logger.debug("Signing: {} for batch:{}, subBatch:{}", source, batchId, subBatchId);
                // The server statuses sent in this class go downloading, signing and uploading, then
                // completed on success or error on failure.
                httpService.updateStatus(year, batchId, subBatchId, HttpService.RECORD_SIGNING);
                model.setSignStatus(record.getId(), subBatchId, Record.Status.PROCESSING);
                pdfService.signDir(workDir, source, ctx, pwds, out, new Callback<ProgressResult>()
                {
                    @Override
                    public void handle(ProgressResult res)
                    {
                        logger.trace("Signing file under progress: {}", res.getValue());
                        // signDir reports progress through this callback, and each value is passed
                        // to the record as this sub batch's signing progress.
                        record.addSign(subBatchId, res.getValue());
                    }
                });
                // Sets signing progress to 100 once signDir returns, whatever the last reported
                // value was.
                record.addSign(subBatchId, 100f);
                model.setSignStatus(record.getId(), subBatchId, Record.Status.COMPLETED);
                logger.info("Signing completed for batch:{}, subBatch:{}", batchId, subBatchId);
            }
            catch (RuntimeException e)
            {
                model.setSignStatus(record.getId(), subBatchId, Record.Status.ERROR);
                logger.error("Error occured while signing Form 16 for batch-" + batchId + ", subBatchId-" + subBatchId, e);
                // Rethrown so that the outer catch skips the upload and the final status becomes
                // ERROR.
                throw e;
            }
            upload(workDir, batchId, year, pwds, out);
            completed = true;
        }
        catch (Exception e)
        {
            // Errors from the steps above are only logged, not rethrown, so the pool thread goes
            // on to the next queued sub batch.
            logger.error("Error occured while Digitally Signing of form 16 for batch:" + batchId + ", subBatch:" + subBatchId, e);
        }
        finally
        {
            // workDir is null only if the failure came before it was chosen, for example while
            // loading the signer context.
            if (workDir != null)
            {
                try
                {
                    FileUtils.deleteDirectory(workDir);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Runs after cleanup whether the stages succeeded or failed, so the model and the
            // server both learn the outcome.
            model.setStatus(record.getId(), subBatchId, completed ? Record.Status.COMPLETED : Record.Status.ERROR);
            httpService.updateStatus(year, batchId, subBatchId, completed ? HttpService.RECORD_COMPLETED : HttpService.RECORD_ERROR);
        }

        logger.info("Exiting signer for batch {}/{}", batchId, subBatchId);
    }

    /**
     * Passes the password map, serialised as JSON, to zipDir along with the signed output, then
     * uploads the zip, retrying the whole sequence up to 10 times. A final failure marks the
     * upload ERROR and is rethrown, with checked exceptions wrapped in RuntimeException.
     */
    private void upload(File workDir, final Integer batchId, final Integer year, Map<String, FilePassword> pwds, File out)
    {
        try
        {
            retryable(new Supplier<Void>()
            {
                @Override
                public Void get() throws Exception
                {
                    File outZip = new File(workDir, "out.zip");
                    logger.debug("Zipping directory {} to create output file: {}", out, outZip);
                    Utils.zipDir(out, outZip, jsonService.writeValueAsString(pwds));
                    // Upload progress is 5 before the transfer, then 0.6 times each reported
                    // transfer value (a reported 50 shows as 30), then 100 at the end.
                    record.addUpload(subBatchId, 5f);
                    logger.debug("Uploading: {} for year: {}, batch: {}, subBatch:{}.", outZip, year, batchId, subBatchId);
                    httpService.updateStatus(year, batchId, subBatchId, HttpService.RECORD_UPLOADING);
                    model.setUploadStatus(record.getId(), subBatchId, Record.Status.PROCESSING);
                    httpService.uploadSignedFile(year, batchId, subBatchId, outZip,
                            new Callback<Float>()
                            {
                                @Override
                                public void handle(Float context)
                                {
                                    logger.trace("Uploading file under progress: {}", context);
                                    record.addUpload(subBatchId, 0.6f * context);
                                }
                            });
                    record.addUpload(subBatchId, 100f);
                    model.setUploadStatus(record.getId(), subBatchId, Record.Status.COMPLETED);
                    logger.info("Signing of form 16 completed for batch:{}, subBatch:{}.", batchId, subBatchId);

                    return null;
                }
            }, 10);
        }
        catch (ApplicationException e)
        {
            logger.error("Error occured while uploading Form 16 for batch-" + batchId + ", subBatchId-" + subBatchId, e);
            model.setUploadStatus(record.getId(), subBatchId, Record.Status.ERROR);
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Error occured while uploading Form 16 for batch-" + batchId + ", subBatchId-" + subBatchId, e);
            model.setUploadStatus(record.getId(), subBatchId, Record.Status.ERROR);
            throw new RuntimeException(e);
        }
    }

    /**
     * Downloads the sub batch zip and unzips it into source, retrying the whole sequence up to 10
     * times. A final failure marks the download ERROR and is rethrown, with checked exceptions
     * wrapped in RuntimeException.
     */
    private void download(final Integer batchId, final Integer year, final Map<String, Object> ctx, final File sourceZip, final File source)
    {
        try
        {
            retryable(new Supplier<Void>()
            {
                @Override
                public Void get() throws ZipException, IOException
                {
                    record.addDownload(subBatchId, 5f);
                    httpService.updateStatus(year, batchId, subBatchId, HttpService.RECORD_DOWNLOADING);
                    logger.debug("Downloading batch: year:{}, batch:{}, subBatch:{}.", year, batchId, subBatchId);
                    model.setDownloadStatus(record.getId(), subBatchId, Record.Status.PROCESSING);
                    httpService.downloadSubBatch(year, batchId, subBatchId, sourceZip, new Callback<Float>()
                    {
                        @Override
                        public void handle(Float context)
                        {
                            // Maps each transfer value to 10 plus 0.8 times that value, so a
                            // reported 50 gives 50 and 100 gives 90, before the final 100 after
                            // unzipping.
                            record.addDownload(subBatchId, 10f + context * 0.8f);
                            logger.trace("Downloading file under progress: {}", context);
                        }
                    });
                    logger.debug("Unzipping source for batch:{}, subBatch:{}", batchId, subBatchId);

                    Utils.unzip(sourceZip, source);
                    record.addDownload(subBatchId, 100f);
                    model.setDownloadStatus(record.getId(), subBatchId, Record.Status.COMPLETED);
                    logger.info("Downloading completed for batch:{}, subBatch:{}", batchId, subBatchId);

                    return null;
                }
            }, 10);
        }
        catch (ApplicationException e)
        {
            logger.error("Error occured while downloading Form 16 for batch-" + batchId + ", subBatchId-" + subBatchId, e);
            model.setDownloadStatus(record.getId(), subBatchId, Record.Status.ERROR);
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Error occured while downloading Form 16 for batch-" + batchId + ", subBatchId-" + subBatchId, e);
            model.setDownloadStatus(record.getId(), subBatchId, Record.Status.ERROR);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches per-file passwords only when the context's encryption flag is true. A missing flag
     * counts as false, and the method then returns null, which run passes on to signing and
     * upload.
     */
    private Map<String, FilePassword> downloadPasswords(final Integer batchId, final Integer year, Map<String, Object> ctx) throws Exception
    {
        Map<String, FilePassword> pwds = null;
        final boolean download = BooleanUtils.toBooleanDefaultIfNull((Boolean) ctx.get("encryption"), false);
        logger.debug("Downloading passwords: year:{}, batch:{}, subBatch:{} : {}", year, batchId, subBatchId, download);
        if (download)
        {
            pwds = retryable(new Supplier<Map<String, FilePassword>>()
            {
                @Override
                public Map<String, FilePassword> get()
                {
                    return httpService.getPasswords(year, batchId, subBatchId);
                }
            }, 10);
        }

        return pwds;
    }

    /**
     * Runs the supplier, retrying retryable application errors until the attempts are used up.
     */
    private <T> T retryable(Supplier<T> supplier, int counter) throws Exception
    {
        T result = null;
        while (true)
        {
            try
            {
                result = supplier.get();
                break;
            }
            catch (ApplicationException e)
            {
                logger.warn("Error while http operation: ", e);
                // With counter 10, a retryable error is retried after the 1st through 9th failures
                // and the 10th is thrown, so at most 10 calls are made. A non-retryable
                // ApplicationException is thrown at once, and other exceptions are never caught
                // here.
                if (--counter > 0 && e.isRetryable())
                    continue;

                throw e;
            }
        }
        return result;
    }

    /**
     * Like java.util.function.Supplier, but get may throw checked exceptions, which the retried
     * zip and IO work needs.
     */
    @FunctionalInterface
    public static interface Supplier<T>
    {
        public T get() throws Exception;
    }
}
