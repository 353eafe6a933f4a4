package com.brirevan.cougar.asca.task;

import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.HttpProxy;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.service.CommandExecutor;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;
import com.brirevan.cougar.asca.utils.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.ClientProtocolException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("commandsFetcherTask")
public class CommandsFetcherTask {
	
	private Logger log = LoggerFactory.getLogger(CommandsFetcherTask.class);
	@Autowired
	private ApplicationServerUtils applicationServerUtils;
    @Autowired
    private AscaManager ascaManager;
    @Autowired
	private ApplicationContext applicationContext;
    private Map<String, CommandExecutor> cmdExecutorLookup;

    /**
     * Builds the command-type to executor map once, on first use, from every CommandExecutor bean.
     * It is synchronized so concurrent callers share one map. If two executors report the same
     * command, the later one in iteration replaces the earlier.
     */
    private synchronized Map<String, CommandExecutor> getExecutorsLookup() {
		if(cmdExecutorLookup == null) {
			Collection<CommandExecutor> executors = applicationContext.getBeansOfType(CommandExecutor.class).values();
			cmdExecutorLookup = new HashMap<>();
			for(CommandExecutor executor: executors) {
				cmdExecutorLookup.put(executor.getSupportedCommand(), executor);
			}
		}
		return cmdExecutorLookup;
	}

	/**
	 * The next run starts five minutes (300,000 ms) after the previous one finishes, so runs never
	 * overlap.
	 */
	@Scheduled(fixedDelay = (5*60)*1000)
	public void run() throws ClientProtocolException, URISyntaxException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
		log.info("Running Commands Fetcher Task");
		Configuration configuration = ascaManager.getConfiguration();
		// With no private key, no signed request can be built, so the run does nothing.
		if(configuration.getPrivateKey() != null) {
			PrivateKey pk = Utils.createRSAPrivateKey(configuration.getPrivateKey());
			// The same timestamp string is both sent and RSA-signed with the configured key.
			String now = DateTime.now().toString();
			String sign = Utils.signRSA(now, pk);
			Map<String, Object> commandsMap = applicationServerUtils.fetchCommands(configuration.getCustomerUrl(), new HttpProxy(configuration), configuration.getAuthorizationId(), now, sign);
			List<Map<String,Object>> commands = (List<Map<String,Object>>)commandsMap.get("commands");
			if(CollectionUtils.isNotEmpty(commands)) {
				Map<String,CommandExecutor> cmdExecutorLookup = getExecutorsLookup();
				for(Map<String,Object> command: commands) {
					// Commands whose type is missing or has no executor are skipped silently.
					CommandExecutor executor = cmdExecutorLookup.get(command.get("type"));
					if(executor != null) {
						executor.execute((List<Map<String,Object>>)command.get("payload"));
					}
				}
			}
		}
	}

}
