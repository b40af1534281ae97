// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, runs lines and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Words are separated by single spaces. At each node a child literal equal to the next word is
 * taken alone; otherwise the argument children are tried in registration order, and the first
 * branch that ends on a node with a command wins.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs a line without the leading slash, e.g. "talmelix wycisz Ala"; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = find(root, input, 0, args);
        if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    private CommandNode<S> find(CommandNode<S> node, String input, int pos, Map<String, Object> args) {
        if (pos >= input.length()) return node.getCommand() != null && node != root ? node : null;
        int space = input.indexOf(' ', pos);
        int end = space < 0 ? input.length() : space;
        CommandNode<S> literal = literalChild(node, input.substring(pos, end));
        for (CommandNode<S> c : node.getChildren()) {
            if (literal != null ? c != literal : c.isLiteral()) continue;
            Map<String, Object> copy = new LinkedHashMap<>(args);
            int next = consume(c, input, pos, copy);
            if (next < 0) continue;
            if (next < input.length()) {
                if (input.charAt(next) != ' ') continue;
                next++;
                if (next == input.length()) continue;
            }
            CommandNode<S> found = find(c, input, next, copy);
            if (found != null) {
                args.clear();
                args.putAll(copy);
                return found;
            }
        }
        return null;
    }

    /** Lists completions for a partial line (no leading slash), e.g. "talmelix oficer nadaj A". */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<Suggestion> out = new ArrayList<>();
        suggest(root, input, 0, source, new LinkedHashMap<>(), out);
        return CompletableFuture.completedFuture(new Suggestions(out));
    }

    private void suggest(CommandNode<S> node, String input, int pos, S source, Map<String, Object> args,
                         List<Suggestion> out) {
        int space = input.indexOf(' ', pos);
        boolean last = space < 0;
        String word = input.substring(pos, last ? input.length() : space);
        CommandNode<S> literal = last ? null : literalChild(node, word);
        for (CommandNode<S> c : node.getChildren()) {
            if (literal != null && c != literal) continue;
            if (last || greedy(c)) {
                if (c.isLiteral()) {
                    SuggestionsBuilder b = new SuggestionsBuilder(input, pos);
                    if (c.getName().toLowerCase(Locale.ROOT).startsWith(b.getRemainingLowerCase())) b.suggest(c.getName());
                    out.addAll(b.build().getList());
                } else if (c.getCustomSuggestions() != null) {
                    try {
                        out.addAll(c.getCustomSuggestions()
                                .getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(input, pos))
                                .join().getList());
                    } catch (CommandSyntaxException e) {
                        // no completions from a provider that fails
                    }
                }
                continue;
            }
            Map<String, Object> copy = new LinkedHashMap<>(args);
            if (consume(c, input, pos, copy) != space) continue;
            suggest(c, input, space + 1, source, copy, out);
        }
    }

    private static boolean greedy(CommandNode<?> c) {
        return c.getType() instanceof StringArgumentType s && s.isGreedy();
    }

    private CommandNode<S> literalChild(CommandNode<S> node, String word) {
        CommandNode<S> c = node.getChild(word);
        return c != null && c.isLiteral() ? c : null;
    }

    /** Reads child c at pos; returns where it ended, or -1 when it does not fit. Argument values go to args. */
    private static int consume(CommandNode<?> c, String input, int pos, Map<String, Object> args) {
        if (c.isLiteral()) {
            int end = pos + c.getName().length();
            return input.startsWith(c.getName(), pos) && (end == input.length() || input.charAt(end) == ' ') ? end : -1;
        }
        StringReader reader = new StringReader(input);
        reader.setCursor(pos);
        try {
            args.put(c.getName(), c.getType().parse(reader));
            return reader.getCursor();
        } catch (CommandSyntaxException e) {
            return -1;
        }
    }
}
