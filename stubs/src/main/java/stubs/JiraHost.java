/*
 * Builds the plug-in's run-time in a fixed order in the constructor. The entities named in the
 * descriptor are migrated before any bean can reach ActiveObjects. The host context, holding jira,
 * activeObjects, eventPublisher and schedulerService, is refreshed before the plug-in context, its
 * child, so plug-in beans can resolve those services. PluginEnabledEvent is published only after
 * the HTTP server has started. stop undoes this, closing the plug-in context first.
 */
package stubs;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.Case;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host, Jira (not to be had here): loads the plug-in as Jira would, from its
 * atlassian-plugin.xml. It migrates the ao entities into H2, starts the plug-in's Spring context under
 * one that holds the host's services, adds the components, serves the rest package and the issue view
 * at http://localhost:PORT/jira/rest/ to the users that sign in, runs scheduled jobs and publishes the
 * plug-in's events.
 *
 * Start settings (system properties): jira.port (2990), jira.database (an H2 url, a file under
 * target/ by default) and jira.data (the Jira to stand in for, stubs/jira-data.json by default).
 */
public class JiraHost {
    private static final Logger LOGGER = LoggerFactory.getLogger(JiraHost.class);
    public final InMemoryJira jira;
    public final Scheduler scheduler = new Scheduler();
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final GenericApplicationContext pluginContext = new GenericApplicationContext(hostContext);
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        JiraHost host = new JiraHost(Integer.getInteger("jira.port", 2990),
                System.getProperty("jira.database", "jdbc:h2:file:./target/jira-host/db"),
                new File(System.getProperty("jira.data", "stubs/jira-data.json")));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
    }

    @SuppressWarnings("unchecked")
    public JiraHost(int port, String databaseUrl, File jiraData) throws Exception {
        jira = new InMemoryJira(jiraData);
        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(JiraHost.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();

        H2 dataSource = new H2();
        dataSource.setURL(databaseUrl);
        EntityManager entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new Configuration());
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(descriptor, "entity")) {
            entities.add(Class.forName(entity.getTextContent().trim()));
        }
        entityManager.migrate(entities.toArray(new Class[0]));

        hostContext.getBeanFactory().registerSingleton("jira", jira);
        hostContext.getBeanFactory().registerSingleton("activeObjects", new Ao(entityManager));
        hostContext.getBeanFactory().registerSingleton("eventPublisher", new Events());
        hostContext.getBeanFactory().registerSingleton("schedulerService", scheduler);
        hostContext.refresh();
        ComponentAccessor.initialise(hostContext);

        new XmlBeanDefinitionReader(pluginContext).loadBeanDefinitions("classpath*:META-INF/spring/*.xml");
        for (Element component : elements(descriptor, "component")) {
            pluginContext.registerBeanDefinition(component.getAttribute("key"),
                    new RootBeanDefinition(Class.forName(component.getAttribute("class"))));
        }
        pluginContext.refresh();

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        for (Element rest : elements(descriptor, "rest")) {
            String restPackage = elements(rest, "package").get(0).getTextContent().trim();
            server.createContext("/jira/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"),
                    jersey(pluginContext.getBeansWithAnnotation(Path.class).values().stream()
                            .filter(bean -> bean.getClass().getPackage().getName().equals(restPackage)).toArray()));
        }
        server.createContext("/jira/rest/api/2", jersey(jira));
        server.start();
        LOGGER.info("Jira stand-in serves {} at http://localhost:{}/jira/rest/", descriptor.getAttribute("key"), port);

        hostContext.getBean(EventPublisher.class).publish(new PluginEnabledEvent(new Plugin(descriptor.getAttribute("key"))));
    }

    /** Disables the plug-in: closes its context, then the host's. */
    public void stop() {
        pluginContext.close();
        server.stop(0);
        scheduler.timer.shutdownNow();
        hostContext.close();
        LOGGER.info("Jira stand-in stopped");
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private HttpHandler jersey(Object... resources) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS, (ContainerRequestFilter) request -> {
            jira.signIn(request.getHeaderValue("Authorization"));
            return request;
        });
        config.getSingletons().addAll(Arrays.asList(resources));
        config.getSingletons().add(new JacksonJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        return ContainerFactory.createContainer(HttpHandler.class, config);
    }

    /** The H2 database, as ActiveObjects takes it. */
    static class H2 extends JdbcDataSource implements DisposableDataSource {
        @Override
        public void dispose() {
        }
    }

    /** Upper-case table and column names, as in Jira, so that a stored schema is found again. */
    static class Configuration implements EntityManagerConfiguration, NameConverters {
        public boolean useWeakCache() {
            return false;
        }

        public NameConverters getNameConverters() {
            return this;
        }

        public SchemaConfiguration getSchemaConfiguration() {
            return (tableName, caseSensitive) -> true;
        }

        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new SimpleEntityInfoResolverFactory();
        }

        /**
         * Tables get only upper case and underscores here, with no AO_ prefix and hash, unlike
         * Jira's ActiveObjects, which prefixes each plug-in's tables that way.
         */
        public TableNameConverter getTableNameConverter() {
            return new UnderscoreTableNameConverter(Case.UPPER);
        }

        public FieldNameConverter getFieldNameConverter() {
            return new UnderscoreFieldNameConverter(Case.UPPER);
        }

        public SequenceNameConverter getSequenceNameConverter() {
            return new DefaultSequenceNameConverter();
        }

        public TriggerNameConverter getTriggerNameConverter() {
            return new DefaultTriggerNameConverter();
        }

        public IndexNameConverter getIndexNameConverter() {
            return new DefaultIndexNameConverter();
        }

        public UniqueNameConverter getUniqueNameConverter() {
            return new DefaultUniqueNameConverter();
        }
    }

    /** ActiveObjects, handing on to the EntityManager. */
    static class Ao implements ActiveObjects {
        private final EntityManager entityManager;

        Ao(EntityManager entityManager) {
            this.entityManager = entityManager;
        }

        interface Sql<T> {
            T run() throws SQLException;
        }

        private static <T> T sql(Sql<T> statement) {
            try {
                return statement.run();
            } catch (SQLException e) {
                // SQL errors surface as IllegalStateException here, unlike ActiveObjects, which
                // wraps them in its ActiveObjectsSqlException.
                throw new IllegalStateException(e);
            }
        }

        public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
            return sql(() -> entityManager.get(type, key));
        }

        public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
            return sql(() -> entityManager.find(type));
        }

        public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
            return sql(() -> entityManager.find(type, query));
        }

        public <T extends RawEntity<K>, K> T create(Class<T> type) {
            return sql(() -> entityManager.create(type));
        }

        public void delete(RawEntity<?>... entities) {
            sql(() -> {
                entityManager.delete(entities);
                return null;
            });
        }
    }

    /** Calls the registered listeners' @EventListener methods; a listener's exception is logged, as Jira does. */
    static class Events implements EventPublisher {
        private final List<Object> listeners = new CopyOnWriteArrayList<>();

        public void register(Object listener) {
            listeners.add(listener);
        }

        public void unregister(Object listener) {
            listeners.remove(listener);
        }

        public void publish(Object event) {
            for (Object listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (Exception e) {
                            LOGGER.error("Event listener " + method + " failed", e.getCause() == null ? e : e.getCause());
                        }
                    }
                }
            }
        }
    }

    /** Runs each scheduled job's registered runner on a timer, first at the job's first-run time. */
    public static class Scheduler implements SchedulerService {
        private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
        private final Map<JobDetails, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

        public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
            runners.put(key, runner);
        }

        public void unregisterJobRunner(JobRunnerKey key) {
            runners.remove(key);
        }

        public JobId scheduleJobWithGeneratedId(JobConfig config) throws SchedulerServiceException {
            Schedule schedule = config.getSchedule();
            // An interval of zero is refused here, whereas atlassian-scheduler takes a zero
            // interval as a job that runs once.
            if (schedule.getIntervalInMillis() <= 0) {
                throw new SchedulerServiceException("The interval must be positive: " + schedule);
            }
            JobDetails job = new JobDetails(new JobId(UUID.randomUUID().toString()), config);
            long delay = Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
            jobs.put(job, timer.scheduleAtFixedRate(() -> run(job), delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS));
            LOGGER.info("Scheduled job {}: {}", job.getJobId(), config);
            return job.getJobId();
        }

        private void run(JobDetails job) {
            JobRunner runner = runners.get(job.getJobConfig().getJobRunnerKey());
            try {
                // The runner gets an empty JobRunnerRequest here, unlike atlassian-scheduler,
                // whose request carries the job's id, config and start time.
                LOGGER.info("Job {} ran: {}", job.getJobId(), runner == null ? "no runner registered" : runner.runJob(new JobRunnerRequest()));
            } catch (RuntimeException e) {
                LOGGER.error("Job " + job.getJobId() + " failed", e);
            }
        }

        public void unscheduleJob(JobId jobId) {
            jobs.keySet().stream().filter(job -> job.getJobId() == jobId).forEach(job -> jobs.remove(job).cancel(false));
            LOGGER.info("Unscheduled job {}", jobId);
        }

        public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
            return jobs.keySet().stream().filter(job -> job.getJobConfig().getJobRunnerKey().equals(key)).collect(Collectors.toList());
        }
    }
}
