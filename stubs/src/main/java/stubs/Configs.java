// Stand-in server's configuration framework: proxies of configuration interfaces, answered from the settings.
package stubs;

import com.google.inject.Module;
import com.google.inject.Provider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.config.RealmConfiguration;
import org.braledex.json.JsonValue;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.core.realms.Realm;

/**
 * Makes configurations: each attribute method answers from the setting of its name, converted to its return type, or
 * from its default method when the setting is absent. A service's realm configuration is the object that its {@link
 * Config#resourceName} names in the realm's settings.
 */
@Singleton
public final class Configs {

    private final Settings settings;
    private final List<Consumer<Realm>> realmListeners = new CopyOnWriteArrayList<>();

    @Inject
    Configs(Settings settings) {
        this.settings = settings;
    }

    /** Binds a service's configuration interface, which extends {@link RealmConfiguration}. */
    public static <T> Module module(Class<T> type) {
        return binder -> {
            Provider<Configs> configs = binder.getProvider(Configs.class);
            binder.bind(type).toProvider((Provider<T>) () -> configs.get().service(type));
        };
    }

    /** Makes a configuration. */
    public static <T> T proxy(Class<T> type, JsonValue values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, type);
            }
            if (values.isDefined(method.getName())) {
                return convert(values.get(method.getName()), method.getGenericReturnType());
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            return convert(new JsonValue(null), method.getGenericReturnType());
        }));
    }

    /** Tells every listener of realm changes that each realm of the settings has changed. */
    public void applyRealmSettings() {
        for (String path : settings.realms().keySet()) {
            realmListeners.forEach(listener -> listener.accept(Realm.of(path)));
        }
    }

    private <T> T service(Class<T> type) {
        Class<?> realmType = realmConfigType(type);
        String resourceName = type.getAnnotation(Config.class).resourceName();
        RealmConfiguration.Watcher watcher = new RealmConfiguration.Watcher() {
            private final List<Consumer<Realm>> listeners = new ArrayList<>();

            @Override
            public RealmConfiguration.Watcher onRealmChange(Consumer<Realm> listener) {
                listeners.add(listener);
                return this;
            }

            @Override
            public void listen() {
                realmListeners.addAll(listeners);
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "realmSingleton":
                JsonValue realmSettings = settings.realm((Realm) args[0]).get(resourceName);
                return realmSettings.isNull() ? Optional.empty() : Optional.of(proxy(realmType, realmSettings));
            case "realmDefaults":
                return proxy(realmType, new JsonValue(Map.of()));
            case "watch":
                return watcher;
            default:
                return objectMethod(proxy, method, args, type);
            }
        }));
    }

    private static Class<?> realmConfigType(Class<?> type) {
        for (Type parent : type.getGenericInterfaces()) {
            if (parent instanceof ParameterizedType
                    && ((ParameterizedType) parent).getRawType() == RealmConfiguration.class) {
                return (Class<?>) ((ParameterizedType) parent).getActualTypeArguments()[0];
            }
        }
        throw new IllegalArgumentException(type + " is not a realm configuration");
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args, Class<?> type) {
        switch (method.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return "configuration " + type.getName();
        default:
            throw new UnsupportedOperationException(method.getName());
        }
    }

    private static Object convert(JsonValue value, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (raw == Optional.class) {
            return Optional.ofNullable(value.isNull() ? null : String.valueOf(value.getObject()));
        }
        if (raw == Set.class) {
            return value.isNull() ? Set.of() : new LinkedHashSet<>(value.asList(String.class));
        }
        if (raw == Map.class) {
            Map<String, String> map = new LinkedHashMap<>();
            value.keys().forEach(key -> map.put(key, value.get(key).asString()));
            return map;
        }
        if (raw == boolean.class) {
            return Boolean.TRUE.equals(value.asBoolean());
        }
        return value.isNull() ? null : String.valueOf(value.getObject());
    }
}
