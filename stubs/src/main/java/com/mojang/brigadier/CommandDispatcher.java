// Stand-in for Brigadier's CommandDispatcher: a tree of registered commands, walked token by token.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        // In this stub the input is split on spaces, so an argument is always one word; Brigadier
        // reads with a StringReader and allows quoted and greedy string arguments.
        for (String token : input.trim().split(" +")) {
            node = child(node, token, source, arguments);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command at '" + token + "': " + input);
            }
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Offers the children of the node that the complete tokens lead to, which start with the last, partial token. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<String> tokens = new ArrayList<>(List.of(input.split(" ", -1)));
        String partial = tokens.remove(tokens.size() - 1);
        Map<String, Object> arguments = new HashMap<>();
        List<String> texts = new ArrayList<>();
        try {
            ArgumentBuilder<S, ?> node = root;
            for (String token : tokens) {
                if (node != null && !token.isEmpty()) {
                    node = child(node, token, source, arguments);
                }
            }
            for (ArgumentBuilder<S, ?> child : node == null ? List.<ArgumentBuilder<S, ?>>of() : node.getArguments()) {
                if (!child.getRequirement().test(source)) {
                    continue;
                }
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    texts.add(literal.getLiteral());
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                    @SuppressWarnings("unchecked")
                    SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                    texts.addAll(provider.getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder()).join().texts());
                }
            }
        } catch (CommandSyntaxException exception) {
            texts.clear();
        }
        texts.removeIf(text -> !text.toLowerCase().startsWith(partial.toLowerCase()));
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }

    /** The child that takes this token; a child whose requirement the source fails counts as absent. */
    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String token, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().equals(token)) {
                    return child;
                }
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                // In this stub the first argument child takes the token even when a later literal
                // sibling matches it; Brigadier picks the literal named by the token first.
                arguments.put(argument.getName(), argument.getType().parse(token));
                return child;
            }
        }
        return null;
    }
}
