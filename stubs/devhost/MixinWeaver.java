// Stand-in for the part of Fabric's Mixin that the mod needs. The mixin configs named by every
// fabric.mod.json on the classpath are read; each listed mixin's @Mixin targets come from its class
// file, its @Inject handlers and @Shadow fields by reflection. When a stand-in target method runs,
// it calls inject() at HEAD and TAIL, and the matching handlers run with the target's arguments and
// a CallbackInfo, after the target's field values are copied into the mixin's @Shadow fields.
package devhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinWeaver {
    private record Handler(Class<?> mixin, Method method, String target, String targetMethod, String at) {
    }

    private static List<Handler> handlers;

    private MixinWeaver() {
    }

    public static void inject(Object target, String methodName, String at, Object... args) {
        for (Handler handler : handlers()) {
            if (handler.targetMethod.equals(methodName) && handler.at.equals(at) && isTarget(target.getClass(), handler.target)) {
                run(handler, target, methodName, args);
            }
        }
    }

    private static boolean isTarget(Class<?> type, String targetName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(targetName)) {
                return true;
            }
        }
        return false;
    }

    private static void run(Handler handler, Object target, String methodName, Object[] args) {
        try {
            Constructor<?> constructor = handler.mixin.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object mixin = constructor.newInstance();
            for (Field shadow : handler.mixin.getDeclaredFields()) {
                if (shadow.isAnnotationPresent(Shadow.class)) {
                    Field source = findField(target.getClass(), shadow.getName());
                    source.setAccessible(true);
                    shadow.setAccessible(true);
                    // Shadow values are copied into a new mixin object on each call, so a
                    // handler's writes to them never reach the target, unlike Mixin, where a
                    // @Shadow field is the target's own field.
                    shadow.set(mixin, source.get(target));
                }
            }
            Object[] callArgs = new Object[args.length + 1];
            System.arraycopy(args, 0, callArgs, 0, args.length);
            // The second argument makes the CallbackInfo uncancellable under Mixin's constructor
            // signature, so @Inject(cancellable = true) is not honoured here.
            callArgs[args.length] = new CallbackInfo(methodName, false);
            handler.method.setAccessible(true);
            handler.method.invoke(mixin, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot apply mixin " + handler.mixin.getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static synchronized List<Handler> handlers() {
        if (handlers == null) {
            List<Handler> found = new ArrayList<>();
            try {
                ClassLoader loader = MixinWeaver.class.getClassLoader();
                Enumeration<URL> mods = loader.getResources("fabric.mod.json");
                while (mods.hasMoreElements()) {
                    JsonObject mod = readJson(mods.nextElement().openStream()).getAsJsonObject();
                    if (mod.has("mixins")) {
                        for (JsonElement config : mod.getAsJsonArray("mixins")) {
                            String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                            readConfig(loader, name, found);
                        }
                    }
                }
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the mixin configs", e);
            }
            handlers = found;
        }
        return handlers;
    }

    private static void readConfig(ClassLoader loader, String configName, List<Handler> out) throws IOException, ReflectiveOperationException {
        JsonObject config = readJson(loader.getResourceAsStream(configName)).getAsJsonObject();
        String pkg = config.get("package").getAsString();
        for (String section : new String[]{"mixins", "client"}) {
            if (!config.has(section)) {
                continue;
            }
            for (JsonElement entry : config.getAsJsonArray(section)) {
                String className = pkg + "." + entry.getAsString();
                Class<?> mixin = Class.forName(className, false, loader);
                for (String target : readTargets(loader, className)) {
                    for (Method method : mixin.getDeclaredMethods()) {
                        Inject inject = method.getAnnotation(Inject.class);
                        if (inject == null) {
                            continue;
                        }
                        for (String targetMethod : inject.method()) {
                            int descriptor = targetMethod.indexOf('(');
                            // The descriptor from '(' on is dropped, so every overload of that
                            // name matches, while Mixin tells overloads apart by their descriptor.
                            String name = descriptor >= 0 ? targetMethod.substring(0, descriptor) : targetMethod;
                            for (At at : inject.at()) {
                                out.add(new Handler(mixin, method, target, name, at.value()));
                            }
                        }
                    }
                }
            }
        }
    }

    /** @Mixin is kept in the class file only, so its targets are read from there. */
    private static List<String> readTargets(ClassLoader loader, String className) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(descriptor)) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    if ("value".equals(name) && value instanceof Type type) {
                                        targets.add(type.getClassName());
                                    } else if ("targets".equals(name) && value instanceof String target) {
                                        targets.add(target.replace('/', '.'));
                                    }
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }

    private static JsonElement readJson(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }
}
