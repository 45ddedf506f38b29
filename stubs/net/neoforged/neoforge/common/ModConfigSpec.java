// Stand-in for NeoForge's ModConfigSpec (NeoForge is not served here): the Builder fills a
// night-config ConfigSpec, which checks and corrects the file; the values read the loaded file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    private final ConfigSpec spec = new ConfigSpec();
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedFileConfig config;

    /** A missing or out-of-range value is set back to its default and the file written again. */
    public void load(Path file) {
        CommentedFileConfig loaded = CommentedFileConfig.builder(file).sync().build();
        loaded.load();
        if (!spec.isCorrect(loaded)) {
            spec.correct(loaded);
            comments.forEach(loaded::setComment);
            loaded.save();
        }
        config = loaded;
    }

    public static class Builder {
        private final ModConfigSpec built = new ModConfigSpec();
        private final List<String> path = new ArrayList<>();
        private String comment;

        /**
         * A pending comment is not taken by push in this stub, so it lands on the next defined
         * value; NeoForge attaches it to the section.
         */
        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> key = key(name);
            built.spec.define(key, defaultValue);
            return new BooleanValue(built, key);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> key = key(name);
            built.spec.defineInRange(key, defaultValue, min, max);
            return new IntValue(built, key);
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            if (comment != null) {
                built.comments.put(key, comment);
                comment = null;
            }
            return key;
        }

        public ModConfigSpec build() {
            return built;
        }
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final List<String> path;

        ConfigValue(ModConfigSpec spec, List<String> path) {
            this.spec = spec;
            this.path = path;
        }

        /**
         * Before load, config is null, so this throws NullPointerException; NeoForge's value
         * throws IllegalStateException when the config is not yet loaded.
         */
        public T get() {
            return spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }
}
