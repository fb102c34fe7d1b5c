/*
 * Holds one configured Jackson ObjectMapper for the model and wraps reading and writing. read
 * parses a string or a tree and turns any IOException into ParseException. It then walks the
 * result through check, which enforces @MustExist fields and calls sanityCheck on every reachable
 * @SanityCheck object. Writing goes straight to Jackson, and only the string form wraps its
 * checked exception, in an unchecked one.
 */
package com.landarix.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.java.sanity.MustExist;
import com.landarix.java.sanity.SanityCheck;
import com.landarix.java.sanity.SanityCheckable;
import com.landarix.java.sanity.SanityException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Shared JSON mapping for the model. Properties come from the fields only (getters and setters
 * are not used), unknown properties are ignored and null fields are left out when writing.
 * Everything read goes through the sanity rules of the model.
 */
public class HoundMapper {

    /**
     * Created eagerly when the class loads, and configured once in the private constructor.
     */
    private static final HoundMapper INSTANCE = new HoundMapper();

    private final ObjectMapper objectMapper;

    private HoundMapper() {
        objectMapper = new ObjectMapper();
        // Only fields count, private ones included, so a getter or setter with logic never changes
        // what is read or written.
        objectMapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        objectMapper.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.SETTER, Visibility.NONE);
        // Names the model does not declare are skipped instead of failing the whole read.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null fields are left out on write, but primitive fields such as int and boolean are
        // always written because they cannot be null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public static HoundMapper get() {
        return INSTANCE;
    }

    /**
     * Hands out the shared mapper itself, so any setting changed on it applies to every later read
     * and write.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public <T> T read(String json, Class<T> type) throws ParseException {
        T value;
        try {
            value = objectMapper.readValue(json, type);
        } catch (IOException e) {
            throw new ParseException("Unable to read JSON as " + type.getSimpleName(), e);
        }
        // Parsing alone does not validate; checked applies the model's rules before the value is
        // returned.
        return checked(value, type);
    }

    public <T> T read(JsonNode json, Class<T> type) throws ParseException {
        T value;
        try {
            value = objectMapper.treeToValue(json, type);
        } catch (IOException e) {
            throw new ParseException("Unable to read JSON as " + type.getSimpleName(), e);
        }
        return checked(value, type);
    }

    public ObjectNode writeValueAsNode(Object value) {
        // The result is cast to ObjectNode, so a value that does not serialize to a JSON object
        // throws ClassCastException.
        return objectMapper.valueToTree(value);
    }

    public String writeValueAsString(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Unable to write " + value.getClass().getSimpleName(), e);
        }
    }

    private static <T> T checked(T value, Class<T> type) throws ParseException {
        // Jackson reads the JSON text null as a null value; turning that into a ParseException
        // means read never returns null.
        if (value == null) {
            throw new ParseException("No " + type.getSimpleName() + " in JSON null");
        }
        check(value);
        return value;
    }

    /**
     * Checks an object of a @SanityCheck class: every field of the class and its superclasses,
     * failing on a null @MustExist field and checking the others in turn (lists element by
     * element), then its own sanityCheck(). Objects of other classes are not looked into.
     */
    private static void check(Object value) throws ParseException {
        // Elements are checked one by one and null elements are skipped; a collection itself has
        // no @MustExist rule of its own.
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (element != null) {
                    check(element);
                }
            }
            return;
        }
        Class<?> type = value.getClass();
        // The walk stops at unannotated classes, so annotated model objects held inside them are
        // not checked either.
        if (!type.isAnnotationPresent(SanityCheck.class)) {
            return;
        }
        // Climbs the superclass chain up to Object, so inherited fields, such as those of
        // ActionableTemplateData, are checked too.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields belong to no single payload, so they are skipped.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object fieldValue = fieldValue(field, value);
                if (fieldValue != null) {
                    // Nested objects are checked first, so they are already valid when this
                    // object's own sanityCheck runs.
                    check(fieldValue);
                } else if (field.isAnnotationPresent(MustExist.class)) {
                    // Example: a CommandResult without ViewType fails with Missing required field
                    // ViewType in CommandResult.
                    throw new ParseException("Missing required field " + jsonName(field) + " in "
                            + type.getSimpleName());
                }
            }
        }
        if (value instanceof SanityCheckable) {
            try {
                ((SanityCheckable) value).sanityCheck();
            } catch (SanityException e) {
                // The rule's own message becomes the ParseException message.
                throw new ParseException(e.getMessage(), e);
            } catch (RuntimeException e) {
                // A rule that cannot be evaluated refuses too.
                throw new ParseException("Sanity check failed in " + type.getSimpleName(), e);
            }
        }
    }

    private static Object fieldValue(Field field, Object owner) {
        try {
            // Needed because model fields are package-private in a different package from this
            // class.
            field.setAccessible(true);
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + field, e);
        }
    }

    private static String jsonName(Field field) {
        JsonProperty property = field.getAnnotation(JsonProperty.class);
        // Uses the JSON name so that the error message matches the payload rather than the Java
        // field.
        return property != null ? property.value() : field.getName();
    }
}
