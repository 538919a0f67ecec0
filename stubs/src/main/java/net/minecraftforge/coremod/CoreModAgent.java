// Stand-in for the mod loader's coremod service: the mods' META-INF/coremods.json scripts transform the classes they name.
package net.minecraftforge.coremod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Java agent (the stubs jar's Premain-Class): at JVM start it evaluates every coremod script named by a
 * {@code META-INF/coremods.json} on the class path and, as a named class loads, runs the METHOD transformers
 * aimed at its methods, then writes the class with frames and maxs computed.
 */
public final class CoreModAgent implements ClassFileTransformer {
    private static final Logger LOG = LoggerFactory.getLogger("coremod");
    private static final String INDEX = "META-INF/coremods.json";

    private record Transformer(String name, String methodName, String methodDesc, JSObject function) {}

    /** Internal class name -> the transformers aimed at its methods. */
    private final Map<String, List<Transformer>> targets = new HashMap<>();
    private boolean busy;

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        CoreModAgent agent = new CoreModAgent();
        for (URL index : Collections.list(ClassLoader.getSystemResources(INDEX))) {
            String root = index.toString().substring(0, index.toString().length() - INDEX.length());
            JsonObject coremods;
            try (Reader in = new InputStreamReader(index.openStream(), StandardCharsets.UTF_8)) {
                coremods = JsonParser.parseReader(in).getAsJsonObject();
            }
            for (String name : coremods.keySet()) {
                try {
                    agent.load(name, new URL(root + coremods.get(name).getAsString()));
                } catch (Exception e) {
                    LOG.error("Coremod {} failed to load", name, e);
                }
            }
        }
        if (!agent.targets.isEmpty()) instrumentation.addTransformer(agent);
    }

    private void load(String name, URL script) throws Exception {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        try (Reader in = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
            engine.eval(in);
        }
        Map<?, ?> transformers = (Map<?, ?>) ((Invocable) engine).invokeFunction("initializeCoreMod");
        for (Map.Entry<?, ?> entry : transformers.entrySet()) {
            Map<?, ?> transformer = (Map<?, ?>) entry.getValue();
            Map<?, ?> target = (Map<?, ?>) transformer.get("target");
            // Forge's coremod service also runs CLASS and FIELD transformers. Here any target type
            // other than METHOD is logged and skipped, so such a transformer never changes its
            // class.
            if (!"METHOD".equals(target.get("type"))) {
                LOG.warn("Coremod {}: {} targets a {}; only METHOD transformers run", name, entry.getKey(), target.get("type"));
                continue;
            }
            targets.computeIfAbsent(((String) target.get("class")).replace('.', '/'), k -> new ArrayList<>())
                    .add(new Transformer(name + "/" + entry.getKey(), (String) target.get("methodName"),
                            (String) target.get("methodDesc"), (JSObject) transformer.get("transformer")));
        }
        LOG.info("Coremod {} loaded: {}", name, transformers.keySet());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                            byte[] bytes) {
        return className == null || !targets.containsKey(className) ? null : apply(loader, className, bytes);
    }

    /** One class at a time; a class loaded while a script runs is left as it is. */
    private synchronized byte[] apply(ClassLoader loader, String className, byte[] bytes) {
        if (busy) return null;
        busy = true;
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            for (Transformer transformer : targets.get(className)) {
                for (int i = 0; i < node.methods.size(); i++) {
                    MethodNode method = node.methods.get(i);
                    if (!method.name.equals(transformer.methodName()) || !method.desc.equals(transformer.methodDesc())) continue;
                    Object result = transformer.function().call(null, method);
                    if (result instanceof MethodNode changed) node.methods.set(i, changed);
                    LOG.debug("Coremod {} transformed {}.{}", transformer.name(), className, method.name);
                }
            }
            ClassWriter writer = new FrameWriter(loader != null ? loader : ClassLoader.getSystemClassLoader());
            node.accept(writer);
            return writer.toByteArray();
        } catch (Exception e) {
            LOG.error("Coremod transform of {} failed; the class loads unchanged", className, e);
            return null;
        } finally {
            busy = false;
        }
    }

    /** Computes frames from the supertypes read in the loader's class files, so no class loads for it. */
    private static final class FrameWriter extends ClassWriter {
        private final ClassLoader loader;

        FrameWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String a, String b) {
            Set<String> ofB = supertypes(b, new HashSet<>());
            if (supertypes(a, new HashSet<>()).contains(b)) return b;
            for (String type = a; type != null; type = read(type).getSuperName()) {
                if (ofB.contains(type)) return type;
            }
            return "java/lang/Object";
        }

        private Set<String> supertypes(String type, Set<String> out) {
            if (type != null && out.add(type)) {
                ClassReader reader = read(type);
                supertypes(reader.getSuperName(), out);
                for (String itf : reader.getInterfaces()) supertypes(itf, out);
            }
            return out;
        }

        private ClassReader read(String type) {
            try (InputStream in = loader.getResourceAsStream(type + ".class")) {
                return new ClassReader(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
