package lu.zendarix.mixinloadconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The mixin config plugin that skips a mixin whose {@link LoadCondition} names a mod that is not loaded. Mixins
 * run before the mod list is built, so the loading mod list answers.
 */
public class LoadConditionPlugin implements IMixinConfigPlugin {
    private static final String DESCRIPTOR = Type.getDescriptor(LoadCondition.class);

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String modId = requiredMod(mixinClassName);
        return modId == null || LoadingModList.get().getModFileById(modId) != null;
    }

    /** The mod the mixin's {@link LoadCondition} names, or null when it has none. */
    static String requiredMod(String mixinClassName) {
        ClassNode node = new ClassNode();
        try (InputStream in = LoadConditionPlugin.class.getClassLoader()
                .getResourceAsStream(mixinClassName.replace('.', '/') + ".class")) {
            if (in == null) return null;
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the mixin " + mixinClassName, e);
        }
        // The annotation keeps class retention, so it is among the invisible ones.
        if (node.invisibleAnnotations == null) return null;
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals(DESCRIPTOR) || annotation.values == null) continue;
            // values alternates names and values.
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                if ("loadIf".equals(annotation.values.get(i))) return (String) annotation.values.get(i + 1);
            }
        }
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
