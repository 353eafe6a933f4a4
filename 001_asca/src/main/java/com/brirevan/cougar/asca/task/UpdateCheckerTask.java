package com.brirevan.cougar.asca.task;

import com.brirevan.cougar.asca.misc.LockProvider;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.service.AscaManager;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.UpdateChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * UpdateCheckerTask periodically checks for the updates on the install4j server.
 *
 */
@Service("updateCheckerTask")
public class UpdateCheckerTask implements Runnable {

    private static final int PERIOD = 24 * 60 * 60;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private LockProvider lockProvider;

    @Autowired
    private AscaManager ascaManager;

    @PostConstruct
    public void postConstruct() {
        // 02:00 today (7,200,000 ms of day), moved to tomorrow if that time has already passed.
        DateTime scheduledTime = DateTime.now().withMillisOfDay(2*60*60*1000);
        if (scheduledTime.isBefore(DateTime.now())) {
            scheduledTime = scheduledTime.plusDays(1);
        }
        logger.info("Scheduling UpdateCheckerTask with start: {}, interval: {} seconds.", scheduledTime, PERIOD);
        // The period is converted to milliseconds: 86,400,000.
        taskScheduler.scheduleAtFixedRate(this, scheduledTime.toDate(), PERIOD * 1000);
    }

    public void run() {
        logger.info("Running UpdateCheckerTask");
        try {
            // Runs through the same LockProvider as the swipe collector and the sweepers.
            lockProvider.doInLock(new LockProvider.LockCallback() {
                public void doInLock() throws IOException {

                    Configuration config = ascaManager.getConfiguration();

                    List<String> arguments = new ArrayList<String>();
                    // Proxy host arguments are added only when a host is set. Proxy auth arguments
                    // are added independently, only when a user is set.
                    if(StringUtils.isNotBlank(config.getProxyHost())) {
                        //proxyHost, proxyPort, proxyUser, proxyPassword
                        arguments.add("-DproxySet=true");
                        arguments.add("-DproxyHost="+config.getProxyHost());
                        arguments.add("-DproxyPort="+config.getProxyPort());
                    }

                    if(StringUtils.isNotBlank(config.getProxyUser())) {
                        arguments.add("-DproxyAuth=true");
                        arguments.add("-DproxyAuthUser="+config.getProxyUser());
                        arguments.add("-DproxyAuthPassword="+config.getProxyPassword());
                    }

                    String[] argumentsArray = new String[arguments.size()];
                    argumentsArray = arguments.toArray(argumentsArray);

                    ApplicationLauncher.launchApplication("626", argumentsArray, false, new ApplicationLauncher.Callback() {
                        // When the launched process exits, any update it scheduled is executed
                        // with the "-q" argument.
                        public void exited(int exitValue) {
                            if (UpdateChecker.isUpdateScheduled()) {
                                logger.info("Executing new version installer...");
                                UpdateChecker.executeScheduledUpdate(Arrays.asList("-q"), false, null);
                            }
                        }
                        // Nothing needs preparing before shutdown.
                        public void prepareShutdown() {
                        }
                    });
                }
            });
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }
}
