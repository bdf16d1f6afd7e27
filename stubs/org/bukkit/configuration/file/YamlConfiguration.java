// Stand-in for the Bukkit API type of this name, written for this project: it reads and writes
// the configuration tree, with the block comments above each key, through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() {
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            // Callers fall back to their defaults; load() has already left the config empty.
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            // Callers fall back to their defaults; load() has already left the config empty.
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        clear();
        // Read everything first so that I/O failures stay IOExceptions instead of snakeyaml errors.
        StringWriter text = new StringWriter();
        try (Reader in = reader) {
            in.transferTo(text);
        }
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        try {
            // compose() keeps the comments that a plain load() into Maps would throw away.
            Node root = new Yaml(options).compose(new StringReader(text.toString()));
            // A file of only comments or blank lines composes to an empty node tagged COMMENT, not null.
            if (root == null || Tag.COMMENT.equals(root.getTag())) return;
            if (!(root instanceof MappingNode mapping) || !Tag.MAP.equals(root.getTag())) {
                throw new InvalidConfigurationException("Top level is not a mapping");
            }
            read(mapping, this, new NodeConstructor(options));
        } catch (YAMLException e) {
            clear();
            throw new InvalidConfigurationException(e.getMessage(), e);
        } catch (InvalidConfigurationException | RuntimeException e) {
            // A half-read file would mix old and new settings; leave nothing instead.
            clear();
            throw e;
        }
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // Indents list items under their key ("  - a") the way Bukkit's files look.
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        options.setWidth(Integer.MAX_VALUE);
        options.setSplitLines(false);
        Representer representer = new Representer(options);
        StringWriter out = new StringWriter();
        new Yaml(representer, options).serialize(toNode(this, representer), out);
        // An empty root mapping is written as "{}"; an empty file reads back the same and looks saner.
        String text = out.toString();
        return text.equals("{}\n") ? "" : text;
    }

    private void clear() {
        for (String key : getKeys(false)) set(key, null);
    }

    private static void read(MappingNode node, ConfigurationSection section, NodeConstructor constructor) {
        // Resolves "<<: *anchor" merge keys, which would otherwise turn into a section named "<<".
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            String key = String.valueOf(constructor.construct(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode child && Tag.MAP.equals(child.getTag())) {
                read(child, section.createSection(key, Map.of()), constructor);
            } else {
                section.set(key, constructor.construct(value));
            }
            section.setComments(key, fromCommentLines(tuple.getKeyNode().getBlockComments()));
        }
    }

    private static MappingNode toNode(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            keyNode.setBlockComments(toCommentLines(section.getComments(key)));
            Node valueNode = value instanceof ConfigurationSection child
                    ? toNode(child, representer) : representer.represent(plain(value));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    // snakeyaml has no representer for sections, so any inside lists are written as plain maps.
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) map.put(key, plain(section.get(key)));
            return map;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object entry : list) copy.add(plain(entry));
            return copy;
        }
        return value;
    }

    private static List<String> fromCommentLines(List<CommentLine> comments) {
        if (comments == null) return null;
        List<String> lines = new ArrayList<>();
        for (CommentLine comment : comments) {
            lines.add(comment.getCommentType() == CommentType.BLANK_LINE ? null : comment.getValue());
        }
        return lines;
    }

    private static List<CommentLine> toCommentLines(List<String> lines) {
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            comments.add(line == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line, CommentType.BLOCK));
        }
        return comments;
    }

    // SafeConstructor keeps these protected; values are built one node at a time while the tree is walked.
    private static final class NodeConstructor extends SafeConstructor {
        NodeConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }
}
