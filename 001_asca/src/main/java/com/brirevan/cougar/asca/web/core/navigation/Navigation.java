/*
 * Builds one navigation tree per NavType from two sources: controller methods carrying the
 * navigation annotation, and ContainerNode beans. As a BeanPostProcessor, it scans each controller
 * bean after initialization and queues one NavEntry per annotated method. When its own application
 * context is refreshed, initialize creates a root for each type and, over several passes, attaches
 * each queued item whose parent id is already in the tree. getRootNode and getNode then read the
 * finished maps; before initialization they return null. Items whose parent never appears are
 * logged and left out.
 */
package com.brirevan.cougar.asca.web.core.navigation;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.SpringProxy;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class Navigation implements BeanPostProcessor, ApplicationListener<ContextRefreshedEvent>,
    ApplicationContextAware {

    // Id of every root node; an entry with this parent attaches at the top level.
    public static final String ROOT_ID = "/";

    // addNode result meaning the item is finished and leaves the pending queue: it was added,
    // dropped as a duplicate, or dropped for having no parent.
    private static final int PROCESSED = 0;

    // addNode result meaning the parent is not in the tree yet, so the item stays queued for the
    // next pass.
    private static final int IGNORED = 1;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    // For each type, a map from node id to node; it holds the root under ROOT_ID and gives each id
    // at most one node per type.
    private Map<NavType, Map<String, NavigationNode>> navigationMap;

    // Entries queued by postProcessAfterInitialization. initialize removes each one it handles, so
    // whatever is left afterwards could not be placed.
    private Set<NavEntry> navigations;

    private ApplicationContext applicationContext;

    private boolean initialized;

    public Navigation() {
        // 1. set default parameters
        this.navigationMap = new HashMap<NavType, Map<String, NavigationNode>>();
        this.navigations = new HashSet<Navigation.NavEntry>();
        this.initialized = false;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        @SuppressWarnings("rawtypes")
        Class clazz = bean.getClass();
        // For a Spring proxy class, the superclass is inspected so that the Controller and method
        // annotations of the class it extends are found.
        if (SpringProxy.class.isAssignableFrom(clazz)) {
            clazz = clazz.getSuperclass();
        }
        // 1. get controller...
        if (clazz.isAnnotationPresent(Controller.class)) {
            this.logger.trace("Processing {}.", clazz);
            // getAllDeclaredMethods also returns the methods of superclasses, including private
            // ones, so inherited handlers are picked up.
            final Method[] methods = ReflectionUtils.getAllDeclaredMethods(clazz);
            for (Method method : methods) {
                // 2. for each method get navigation annotation...
                if (method.isAnnotationPresent(com.brirevan.cougar.asca.web.core.navigation.annotation.Navigation.class)) {
                    final com.brirevan.cougar.asca.web.core.navigation.annotation.Navigation annotation = method
                        .getAnnotation(com.brirevan.cougar.asca.web.core.navigation.annotation.Navigation.class);
                    this.logger.trace("Found navigation {} in {}.", annotation, method);
                    // 3. get and fill navigation entry
                    String id = annotation.id();
                    // if navigation id is blank, we try to get the request mapping value...
                    if (StringUtils.isBlank(id) && method.isAnnotationPresent(RequestMapping.class)) {
                        final RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
                        // Only the first mapping value is used, so a method mapped to
                        // "/setting/cursorInfo" gets that path as its navigation id.
                        id = requestMapping.value()[0];
                    }
                    if (StringUtils.isBlank(id)) {
                        this.logger.warn("Ignoring navigation from {} since navigation id is not present.", method);
                    } else {
                        final NavEntry navEntry = new NavEntry(method, annotation.type(), id, annotation.parent(),
                            annotation.title(), annotation.weight());
                        navEntry.setHref(annotation.href());
                        navEntry.setUi(annotation.ui());
                        navEntry.setHidden(annotation.hide());
                        navEntry.setContainer(annotation.container());
                        final Spacer spacer = annotation.spacer();
                        // NONE leaves the entry's spacer null; any other value stores its suffix,
                        // such as "_above".
                        if ((spacer != null) && !Spacer.NONE.equals(spacer)) {
                            navEntry.setSpacer(spacer.getName());
                        }
                        // NavEntry does not override equals or hashCode, so the set never merges
                        // entries; entries with the same id are caught later in addNode.
                        this.navigations.add(navEntry);
                    }
                }
            }
        }
        return bean;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        try {
            // 1. initialize after the servlet context initialization
            if (event.getApplicationContext().equals(this.applicationContext)) {
                this.initialize();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void initialize() {
        // 1. get container navigations
        final Collection<ContainerNode> containers = this.applicationContext.getBeansOfType(ContainerNode.class).values();
        // 2. for each type we create a root node
        for (NavType navType : NavType.values()) {
            final Map<String, NavigationNode> typeMap = new HashMap<String, NavigationNode>();
            this.navigationMap.put(navType, typeMap);
            final NavigationNode root = new NavigationNode(ROOT_ID, StringUtils.EMPTY);
            typeMap.put(ROOT_ID, root);
        }
        // 3. process the navigation for each type
        for (int i = 0; (i < 5) && !CollectionUtils.isEmpty(this.navigations); i++) {
            // Containers are tried before entries in every pass, so an entry whose parent is a
            // container can attach in the same pass.
            if (containers != null) {
                final Iterator<ContainerNode> iterator = containers.iterator();
                while (iterator.hasNext()) {
                    final ContainerNode navigation = iterator.next();
                    final int code = this.addNode(navigation.getType(), navigation.getParent(), this.getNode(navigation));
                    if (code == PROCESSED) {
                        iterator.remove();
                    }
                }
            }
            final Iterator<NavEntry> iterator = this.navigations.iterator();
            while (iterator.hasNext()) {
                final NavEntry navigation = iterator.next();
                final int code = this.addNode(navigation.getType(), navigation.getParent(), this.getNode(navigation));
                if (code == PROCESSED) {
                    iterator.remove();
                }
            }
        }
        if (CollectionUtils.isNotEmpty(this.navigations)) {
            for (NavEntry navigation : this.navigations) {
                this.logger.warn("Unable to add navigation with id [{}] for type [{}].", navigation.getId(),
                    navigation.getType());
            }
        }
        if (CollectionUtils.isNotEmpty(containers)) {
            for (ContainerNode navigation : containers) {
                this.logger.warn("Unable to add navigation with id [{}] for type [{}].", navigation.getId(),
                    navigation.getType());
            }
        }
        this.initialized = true;
    }

    public int addNode(NavType type, String parentId, NavigationNode node) {
        this.logger.debug("Processing node {} for type {} with parent {}", node.getId(), type.name(), parentId);
        final Map<String, NavigationNode> typeMap = this.navigationMap.get(type);
        // A blank parent counts as PROCESSED, so the item is dropped with a warning instead of
        // being retried; only the roots exist without a parent.
        if (StringUtils.isNotBlank(parentId)) {
            // 1. if parent is not already loaded
            if (!typeMap.containsKey(parentId)) {
                return IGNORED;
            }
            // 2. if node already exists
            if (typeMap.containsKey(node.getId())) {
                this.logger.warn("Duplicate entry found for navigation item [{}].", node.getId());
                return PROCESSED;
            }
            typeMap.put(node.getId(), node);
            // The node is registered in the id map and linked under its parent, so later passes
            // can attach children to it.
            typeMap.get(parentId).addChild(node);
            return PROCESSED;
        }
        this.logger.warn("Unable to add navigation with id [{}] since the parent is not specified.", node.getId());
        return PROCESSED;
    }

    private NavigationNode getNode(NavEntry navigation) {
        final NavigationNode node = new NavigationNode(navigation.getId(), navigation.getTitle());
        node.setHidden(navigation.isHidden());
        node.setUi(navigation.getUi());
        node.setSpacer(navigation.getSpacer());
        node.setWeight(navigation.getWeight());
        node.setContainer(navigation.isContainer());
        // Container nodes get no href. A plain entry with a blank href links to its own id, so
        // "/setting/cursorInfo" gets href "/setting/cursorInfo".
        if (!navigation.isContainer()) {
            final String href = navigation.getHref();
            if (StringUtils.isBlank(href)) {
                node.setHref(node.getId());
            } else {
                node.setHref(href);
            }
        }
        return node;
    }

    // Builds the node for a ContainerNode bean. It copies id, title, hidden flag, ui and weight,
    // always sets the container flag, and sets no href or spacer.
    private NavigationNode getNode(ContainerNode node) {
        final NavigationNode nav = new NavigationNode(node.getId(), node.getTitle());
        nav.setHidden(node.isHidden());
        nav.setUi(node.getUi());
        nav.setWeight(node.getWeight());
        nav.setContainer(true);
        return nav;
    }

    public NavigationNode getRootNode(NavType type) {
        final Map<String, NavigationNode> map = this.navigationMap.get(type);
        // Returns null before initialize has created the map for this type.
        return map == null ? null : map.get(ROOT_ID);
    }

    public NavigationNode getNode(NavType type, String id) {
        final Map<String, NavigationNode> map = this.navigationMap.get(type);
        // Returns null before initialization or when no node with this id was attached for the
        // type.
        return map == null ? null : map.get(id);
    }

    // Holds one annotated method's navigation attributes from the bean scan until initialize
    // converts them into a NavigationNode through getNode.
    protected class NavEntry {

        private Method handler;

        private NavType type;

        private String id;

        private String parent;

        private String href;

        private String title;

        private String ui;

        private String spacer;

        private int weight;

        private boolean hidden;

        private boolean container;

        public NavEntry(Method handler, NavType type, String id, String parent, String title, int weight) {
            super();
            this.handler = handler;
            this.type = type;
            this.id = id;
            this.parent = parent;
            this.title = title;
            this.weight = weight;
        }

        public Method getHandler() {
            return this.handler;
        }

        public void setHandler(Method handler) {
            this.handler = handler;
        }

        public NavType getType() {
            return this.type;
        }

        public void setType(NavType type) {
            this.type = type;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getParent() {
            return this.parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getHref() {
            return this.href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUi() {
            return this.ui;
        }

        public void setUi(String ui) {
            this.ui = ui;
        }

        public String getSpacer() {
            return this.spacer;
        }

        public void setSpacer(String spacer) {
            this.spacer = spacer;
        }

        public int getWeight() {
            return this.weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public boolean isHidden() {
            return this.hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public boolean isContainer() {
            return this.container;
        }

        public void setContainer(boolean container) {
            this.container = container;
        }

    }

}
