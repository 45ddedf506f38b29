// Stand-in for brigadier's CommandDispatcher (brigadier is not served here): literals by their
// word; a line runs the one named by its first word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> literals = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command);
    }

    /** Fails with the same message for an unknown word and for a source that may not run it. */
    public int execute(String input, S source) {
        String word = input.strip().split("\\s+")[0];
        LiteralArgumentBuilder<S> command = literals.get(word);
        if (command == null || !command.getRequirement().test(source)) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + word);
        }
        return command.getCommand().run(new CommandContext<>(source));
    }
}
