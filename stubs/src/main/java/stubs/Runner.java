// Stand-in for the Confluence host program: the start, which loads the plug-ins and serves them over HTTP.
package stubs;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.h2.jdbcx.JdbcConnectionPool;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

import stubs.ao.H2ActiveObjects;
import stubs.web.AnonymousFilter;
import stubs.web.AuthFilter;
import stubs.web.PagesServlet;

/**
 * Does the host's part for each atlassian-plugin.xml on the classpath: its Spring context, its AO tables
 * and upgrade tasks, its macros, REST resources, servlets and jobs; and serves pages over HTTP.
 * Settings: stubs.port (8090; 0 = a free port), stubs.data (folder of the H2 file, target/data),
 * stubs.outbox (read by the host's mail queue).
 */
public final class Runner {
    private static final Logger LOGGER = LoggerFactory.getLogger(Runner.class);

    private final Map<String, GenericXmlApplicationContext> contexts = new LinkedHashMap<>();
    private final Map<String, Macro> macros = new LinkedHashMap<>();
    private final Map<String, JobRunner> jobs = new LinkedHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private Server server;
    private DataSource dataSource;

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        Runner runner = start(Integer.getInteger("stubs.port", 8090));
        LOGGER.info("Started on http://localhost:{}/ (data {}, outbox {})", runner.port(), dataFolder(),
                System.getProperty("stubs.outbox", "(host default)"));
        runner.server.join();
    }

    /** Starts on the port (0 = a free one) over the H2 file in the data folder. */
    public static Runner start(int port) throws Exception {
        return start(port, "jdbc:h2:file:" + new File(dataFolder(), "stubs").getAbsolutePath());
    }

    /** Starts on the port (0 = a free one) over the database of that URL (tests: jdbc:h2:mem:x;DB_CLOSE_DELAY=-1). */
    public static Runner start(int port, String jdbcUrl) throws Exception {
        Runner runner = new Runner();
        try {
            runner.run(port, jdbcUrl);
        } catch (Exception | Error e) {
            runner.stop();
            throw e;
        }
        return runner;
    }

    private static File dataFolder() {
        return new File(System.getProperty("stubs.data", "target/data"));
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The Spring context of the plug-in of that key, or null. */
    public GenericXmlApplicationContext context(String pluginKey) {
        return contexts.get(pluginKey);
    }

    /** The xhtml-macro instances by macro name, as pages run them (a test may put a test-only subclass). */
    public Map<String, Macro> macros() {
        return macros;
    }

    /** Runs the job of that key (its job-config's key or the Spring bean it names) now, on the caller's thread. */
    public JobRunnerResponse runJob(String jobKey) {
        JobRunner job = jobs.get(jobKey);
        if (job == null)
            throw new IllegalArgumentException("No job " + jobKey);
        // The job gets null for its request here, whereas the Atlassian scheduler hands every run
        // a JobRunnerRequest, so a job that reads its request fails when run through this stub.
        return job.runJob(null);
    }

    public void stop() throws Exception {
        scheduler.shutdownNow();
        if (server != null)
            server.stop();
        for (GenericXmlApplicationContext context : contexts.values())
            context.close();
        if (dataSource instanceof JdbcConnectionPool)
            ((JdbcConnectionPool) dataSource).dispose();
    }

    private void run(int port, String jdbcUrl) throws Exception {
        server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addFilter(new FilterHolder(new AuthFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new PagesServlet(macros)), "/pages/*");

        dataSource = H2ActiveObjects.dataSource(jdbcUrl);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL descriptor : Collections.list(loader.getResources("atlassian-plugin.xml")))
            load(descriptor, loader, handler);

        server.setHandler(handler);
        server.start();
    }

    private void load(URL descriptorUrl, ClassLoader loader, ServletContextHandler handler) throws Exception {
        Element root;
        try (InputStream in = descriptorUrl.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String key = root.getAttribute("key");
        if (contexts.containsKey(key))
            return; // a plug-in found twice on the classpath (its classes folder and its jar) is loaded once
        LOGGER.info("Loading plug-in {} from {}", key, descriptorUrl);
        String i18n = null;
        for (Element resource : children(root, "resource"))
            if ("i18n".equals(resource.getAttribute("type")))
                i18n = resource.getAttribute("location");
        List<Element> info = children(root, "plugin-info");
        String version = info.isEmpty() ? null : text(info.get(0), "version");
        Host.get().addPlugin(key, root.getAttribute("name"), version, i18n, loader);

        // the plug-in's own entity layer, handed out by the host while its context is built
        H2ActiveObjects ao = new H2ActiveObjects(dataSource, String.format("AO_%06X_", key.hashCode() & 0xFFFFFF));
        Host.get().register(ActiveObjects.class, ao);
        List<Class<?>> entities = new ArrayList<>();
        List<String> upgradeTasks = new ArrayList<>();
        for (Element module : children(root, "ao")) {
            for (Element entity : children(module, "entity"))
                entities.add(Class.forName(entity.getTextContent().trim(), true, loader));
            for (Element task : children(module, "upgradeTask"))
                upgradeTasks.add(task.getTextContent().trim());
        }
        // the plug-in's Spring context from its own META-INF/spring/*.xml, beside its descriptor
        String base = descriptorUrl.toString().substring(0, descriptorUrl.toString().length() - "atlassian-plugin.xml".length());
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.setDisplayName(key);
        context.setClassLoader(loader);
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        Resource[] springFiles = new PathMatchingResourcePatternResolver(loader).getResources(base + "META-INF/spring/*.xml");
        context.load(springFiles);
        context.refresh();
        contexts.put(key, context);

        // its upgrade tasks above the stored model version, then its tables
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String task : upgradeTasks)
            tasks.add((ActiveObjectsUpgradeTask) create(context, task, loader));
        ao.upgrade(tasks, entities);

        for (Element macro : children(root, "xhtml-macro"))
            macros.put(macro.getAttribute("name"), (Macro) create(context, macro.getAttribute("class"), loader));

        for (Element rest : children(root, "rest")) {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(AnonymousFilter.class)
                    .property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.setResourceLoader(new PathMatchingResourcePatternResolver(loader));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            for (Element pkg : children(rest, "package"))
                for (BeanDefinition found : scanner.findCandidateComponents(pkg.getTextContent().trim()))
                    config.register(create(context, found.getBeanClassName(), loader));
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
            handler.addServlet(new ServletHolder(new ServletContainer(config)), path + "/*");
            LOGGER.info("REST {} at {}", rest.getAttribute("key"), path);
        }

        for (Element servlet : children(root, "servlet"))
            for (Element pattern : children(servlet, "url-pattern"))
                handler.addServlet(new ServletHolder((HttpServlet) create(context, servlet.getAttribute("class"), loader)),
                        "/plugins/servlet" + pattern.getTextContent().trim());

        for (Element jobConfig : children(root, "job-config")) {
            String jobKey = children(jobConfig, "job").get(0).getAttribute("key");
            long interval = Long.parseLong(children(jobConfig, "schedule").get(0).getAttribute("repeat-interval"));
            JobRunner job = context.getBean(jobKey, JobRunner.class);
            jobs.put(jobKey, job);
            jobs.put(jobConfig.getAttribute("key"), job);
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    // Each scheduled run also passes null where the Atlassian scheduler passes a
                    // JobRunnerRequest.
                    job.runJob(null);
                } catch (RuntimeException e) {
                    LOGGER.error("Job {} failed", jobKey, e);
                }
            }, interval, interval, TimeUnit.MILLISECONDS);
        }
    }

    /** A module's class made through the plug-in's context, its constructor's arguments injected. */
    private static Object create(GenericXmlApplicationContext context, String className, ClassLoader loader) throws ClassNotFoundException {
        return context.getAutowireCapableBeanFactory()
                .createBean(Class.forName(className, true, loader), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getNodeName()))
                found.add((Element) node);
        return found;
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }
}
