/*
 * Spring configuration for the application context. It wires an embedded Derby database, located
 * through AscaEnvironment, into a Hibernate session factory, a transaction manager and a
 * JdbcTemplate. It also sets up messages, locale, placeholder resolution and task scheduling.
 * AscaEnvironment is needed before the data source, since it creates the data folders and supplies
 * the Derby home; the data source then feeds both Hibernate and JdbcTemplate.
 */
package com.brirevan.cougar.asca.config;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.i18n.FixedLocaleResolver;

/**
 * General configuration java class used in context annotation
 */
@EnableScheduling
@EnableTransactionManagement
@EnableWebMvc
@ComponentScan(basePackages =
	{ "com.brirevan.cougar.asca", "com.brirevan.cougar.asca.service" })

@ImportResource("classpath:mvc-context.xml")
@Configuration
public class AppConfig {

	protected Logger  logger = LoggerFactory.getLogger(getClass());

	public AppConfig() {
		// Every environment variable and system property is written at info level at startup.
		logger.info("Environment: " + System.getenv());
		logger.info("Properties: " + System.getProperties());
	}

	@Autowired
	@Bean
	public LocalSessionFactoryBean entityManagerFactory(DataSource dataSource)

	{
		Properties jpaProperties = new Properties();

		jpaProperties.put("hibernate.dialect", hibernateDialect());
		// The update setting lets Hibernate alter the schema to match the entity classes on each
		// start, creating the tables in a new database.
		jpaProperties.put("hibernate.hbm2ddl.auto", "update");
		jpaProperties.put("hibernate.show_sql", "false");
		jpaProperties.put("hibernate.format_sql", "false");
		jpaProperties.put("hibernate.use_sql_comments", "false");
		LocalSessionFactoryBean emfBean = new LocalSessionFactoryBean();
		emfBean.setHibernateProperties(jpaProperties);
		emfBean.setDataSource(dataSource);
		emfBean.setPackagesToScan("com.brirevan.cougar.asca.model");
		return emfBean;
	}
	@Bean(name="messageSource")
	public MessageSource messageSource(){
		ResourceBundleMessageSource messageSource=new ResourceBundleMessageSource();
		// A message key with no entry returns the key itself instead of failing.
		messageSource.setUseCodeAsDefaultMessage(true);
		messageSource.setBasename("messages");
		return messageSource;
	}
	
	@Bean(name="localeResolver")
	public LocaleResolver getLocalResolver(){
		// With no locale given, the resolver uses the JVM default locale.
		return new FixedLocaleResolver();
	}

	@Bean
	@Autowired
	public HibernateTransactionManager getHibernateTransactionManager(LocalSessionFactoryBean sf) {

		// getObject returns the SessionFactory built by the factory bean, so transactions run on
		// the same factory Hibernate uses.
		return new HibernateTransactionManager(sf.getObject());
	}

	@Bean
	@Autowired
	public DataSource dataSource(AscaEnvironment ascaEnvironment) {

		// create=true makes Derby create the ascadb database on the first connection if it does
		// not exist.
		String url = "jdbc:derby:ascadb;create=true;user=ASCA;password=DB_PASSWORD_PLACEHOLDER";
		
		Properties p = System.getProperties();
		// This is set on the JVM-wide properties before any connection, so the relative database
		// name resolves under the data directory from AscaEnvironment.
		p.setProperty("derby.system.home",ascaEnvironment.getDbPath());

		// DriverManagerDataSource opens a new connection on each request, with no pool.
		DriverManagerDataSource delegate = new DriverManagerDataSource();
		delegate.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
		delegate.setUrl(url);

		return delegate;
	}

	@Bean
	public String hibernateDialect() {
		return "org.hibernate.dialect.DerbyTenSevenDialect";
	}
	
	@Bean
	public AscaEnvironment getAscaEnvironment() throws FileNotFoundException {
		return new AscaEnvironment();
	}

	@Bean
	public static PropertyPlaceholderConfigurer properties() {
		PropertyPlaceholderConfigurer ppc = new PropertyPlaceholderConfigurer();
		List<Resource> resources = new ArrayList<Resource>();
		String configPath = System.getenv(
				"ASCA_CONFIG_FILE");
		// The external file named by ASCA_CONFIG_FILE is optional; a blank or unset variable skips
		// it.
		if (StringUtils.isNotBlank(configPath)) {
			resources.add(new FileSystemResource(configPath));
		}
		
		// This is listed after the external file, and PropertyPlaceholderConfigurer lets later
		// locations override earlier ones, so keys in application.properties take precedence.
		resources.add(
				new ClassPathResource("application.properties"));
		ppc.setLocations(resources.toArray(new Resource[] {}));
		// Placeholders with no value are left as written rather than stopping context startup.
		ppc.setIgnoreUnresolvablePlaceholders(true);
		return ppc;
	}

	@Bean
	public  JdbcTemplate JdbcTemplate(DataSource dataSource){
		return new JdbcTemplate(dataSource);
	}
	
	@Bean
	public TaskScheduler taskScheduler() {
		return new ConcurrentTaskScheduler();
	}
}
