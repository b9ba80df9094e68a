package com.ixdaria.notification;

import com.galroren.exception.ExceptionHandler;
import com.ixdaria.dependencies.DependencyInjector;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the observations and finds the ones that match a posted notification; subclasses decide
 * how the matching observers are called. An observer added with a selector is held weakly, like
 * DependencyInjector's observers, and its observations are dropped once it has been garbage
 * collected; a NotificationObserver is held strongly until it is removed. Adding and removing
 * observers is thread-safe, and may happen while a notification is being delivered.
 */
public abstract class BaseNotificationCenter implements NotificationCenter {
    private static final Logger logger = LoggerFactory.getLogger("BaseNotificationCenter");

    /** Every observation, in the order it was added. Guarded by itself. */
    private final List<ObjectMethod> objectMethods = new ArrayList<ObjectMethod>();

    private ExceptionHandler exceptionHandler;

    /**
     * Registers the new center with the DependencyInjector as "NotificationCenter", replacing any
     * earlier one, so the objects that requested it are injected right away.
     */
    public BaseNotificationCenter() {
        DependencyInjector.registerObject(this, "NotificationCenter");
    }

    /**
     * Calls each of the given observations with the notification. The list is a copy made for
     * this post, so it can be kept or iterated freely.
     */
    protected abstract void postNotificationToObjectMethods(Notification notification, List<ObjectMethod> objectMethods);

    @Override
    public void addObserver(Object observer, String selector, String notificationName) {
        addObserver(observer, selector, notificationName, null);
    }

    /**
     * The selector must name a public method taking one Notification; its return value is ignored.
     * A missing method throws IllegalArgumentException here rather than at delivery.
     */
    @Override
    public void addObserver(Object observer, String selector, String notificationName, Object object) {
        Method method;
        try {
            method = observer.getClass().getMethod(selector, Notification.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No public method " + selector + "(Notification) on " + observer.getClass().getName(), e);
        }

        // A public method of a non-public class (e.g. a private nested class) can't be invoked
        // from this package without this.
        method.setAccessible(true);

        addObjectMethod(new ObjectMethod(observer, method, notificationName, object));
    }

    @Override
    public void addObserver(NotificationObserver observer, String notificationName) {
        addObjectMethod(new ObjectMethod(observer, null, notificationName, null));
    }

    @Override
    public void removeObserver(Object observer) {
        removeObserver(observer, null, null);
    }

    @Override
    public void removeObserver(Object observer, String notificationName) {
        removeObserver(observer, notificationName, null);
    }

    /**
     * An observation removed while a notification is being delivered is not called for it any
     * more.
     */
    @Override
    public void removeObserver(Object observer, String notificationName, Object object) {
        synchronized (objectMethods) {
            Iterator<ObjectMethod> iter = objectMethods.iterator();
            while (iter.hasNext()) {
                ObjectMethod objectMethod = iter.next();
                Object objectMethodObserver = objectMethod.getObserver();
                if (objectMethodObserver == null) {
                    iter.remove();
                } else if (objectMethodObserver == observer
                        && (notificationName == null || notificationName.equals(objectMethod.notificationName))
                        && (object == null || object == objectMethod.object)) {
                    objectMethod.removed = true;
                    iter.remove();
                }
            }
        }
    }

    @Override
    public void postNotification(String notificationName, Map<String,Object> userInfo) {
        postNotification(notificationName, null, userInfo);
    }

    @Override
    public void postNotification(String notificationName, Object object, Map<String,Object> userInfo) {
        Notification notification = new Notification(notificationName, object, userInfo);

        // Matching works on a copy, so observers may add or remove observations while it is
        // delivered; ones added during the post don't receive it.
        List<ObjectMethod> matchingObjectMethods = new ArrayList<ObjectMethod>();
        synchronized (objectMethods) {
            Iterator<ObjectMethod> iter = objectMethods.iterator();
            while (iter.hasNext()) {
                ObjectMethod objectMethod = iter.next();
                if (objectMethod.getObserver() == null) {
                    iter.remove();
                } else if (objectMethod.matches(notificationName, object)) {
                    matchingObjectMethods.add(objectMethod);
                }
            }
        }

        if (!matchingObjectMethods.isEmpty()) {
            postNotificationToObjectMethods(notification, matchingObjectMethods);
        }
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    private void addObjectMethod(ObjectMethod objectMethod) {
        synchronized (objectMethods) {
            objectMethods.add(objectMethod);
        }
    }

    /**
     * One observation: an observer with its selector method (none for a NotificationObserver), the
     * name it observes and the sender it observes (null for any).
     */
    protected class ObjectMethod {
        /** Set only for a NotificationObserver, which nothing else may hold. */
        private final Object strongObserver;
        /** Set only for a selector observer. */
        private final WeakReference<Object> weakObserver;
        private final Method method;
        private final String notificationName;
        private final Object object;
        private volatile boolean removed = false;

        private ObjectMethod(Object observer, Method method, String notificationName, Object object) {
            if (method == null) {
                this.strongObserver = observer;
                this.weakObserver = null;
            } else {
                this.strongObserver = null;
                this.weakObserver = new WeakReference<Object>(observer);
            }
            this.method = method;
            this.notificationName = notificationName;
            this.object = object;
        }

        /**
         * Null once a weakly held observer has been garbage collected.
         */
        private Object getObserver() {
            if (strongObserver != null) {
                return strongObserver;
            }

            return weakObserver.get();
        }

        private boolean matches(String postedName, Object postedObject) {
            return (notificationName == null || notificationName.equals(postedName))
                    && (object == null || object == postedObject);
        }

        /**
         * Calls the observer, unless this observation has been removed since the post began. What
         * the observer throws goes to the exception handler, or is logged when there is none, and
         * does not stop delivery to other observers.
         */
        public void invoke(Notification notification) {
            Object observer = getObserver();
            if (removed || observer == null) {
                return;
            }

            try {
                if (method == null) {
                    ((NotificationObserver)observer).notificationPosted(notification);
                } else {
                    method.invoke(observer, notification);
                }
            } catch (InvocationTargetException e) {
                handleObserverException(e.getCause(), observer, notification);
            } catch (Throwable t) {
                handleObserverException(t, observer, notification);
            }
        }

        private void handleObserverException(Throwable t, Object observer, Notification notification) {
            ExceptionHandler handler = exceptionHandler;
            if (handler != null) {
                handler.handleException(t);
            } else {
                String observerName = observer.getClass().getName() + (method != null ? "." + method.getName() : "");
                logger.error("Observer {} failed on notification {}", observerName, notification.getName(), t);
            }
        }
    }
}
