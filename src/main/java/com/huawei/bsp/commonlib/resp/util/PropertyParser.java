/*
 * Applies property values to objects by reflection and splits a property set into groups by key
 * prefix. setBeanPropertyFinal matches each property key to a field name anywhere in the bean's
 * class hierarchy, converts the value to the field's type and writes it. Keys with no matching
 * field are logged and skipped. getPropertiesByGroup reads the Properties given to the constructor
 * and returns a new Properties, leaving the source unchanged.
 */
package com.huawei.bsp.commonlib.resp.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * parser
 */
public class PropertyParser {
    private static final OssLog LOGGER = OssLogFactory.getLogger(PropertyParser.class);
    private Properties properties;

    /**
     * init
     *
     * @param pro properties
     */
    public PropertyParser(Properties pro) {
        this.properties = pro;
    }

    /**
     * get value by key , and then update bean
     *
     * @param bean bean
     * @param pro  properties
     */
    public static void setBeanPropertyFinal(Object bean, Properties pro) {
        // The field list is built once per call and then searched linearly for every entry.
        List<Field> allFields = getAllFields(bean);
        pro.entrySet().forEach(
                entry -> {
                    // Subclass fields come first in the list, so findFirst picks the subclass
                    // field when a superclass declares the same name.
                    Optional<Field> fieldOptional = allFields
                            .stream()
                            .filter(item -> item.getName().equals(entry.getKey().toString()))
                            .findFirst();
                    if (!fieldOptional.isPresent()) {
                        LOGGER.error("reflect field not found,fieldName:{}", entry.getKey().toString());
                        return;
                    }
                    modifyFieldValue(bean, fieldOptional.get(), entry.getValue());
                }
        );
    }


    private static void modifyFieldValue(Object bean, Field field, Object value) {
        try {
            if (field == null) {
                LOGGER.error("reflect field not found,fieldName:{}", field.getName());
                return;
            }
            // Once setAccessible(true) has succeeded, Field.set also writes a non-static final
            // field, such as those of BoundedPoolConfig.
            field.setAccessible(true);
            // Values are trimmed before conversion, so " 8 " becomes 8 for an int field.
            String tmpValue = String.valueOf(value).trim();

            // getGenericType().toString() yields "int" for primitives and "class
            // java.lang.Integer" for boxed types, which is the form the case labels match.
            String fieldType = field.getGenericType().toString();
            Object valueTransfer;
            switch (fieldType) {
                case "class java.lang.Integer":
                    // A non-numeric value makes valueOf or parseInt throw NumberFormatException.
                    // It is not caught here, so it also stops the remaining entries in
                    // setBeanPropertyFinal.
                    valueTransfer = Integer.valueOf(tmpValue);
                    break;
                case "int":
                    valueTransfer = Integer.parseInt(tmpValue);
                    break;
                case "class java.lang.String":
                    valueTransfer = tmpValue;
                    break;
                case "class java.lang.Boolean":
                    // Boolean parsing never fails: anything other than true, ignoring case, yields
                    // false.
                    valueTransfer = Boolean.valueOf(tmpValue);
                    break;
                case "boolean":
                    valueTransfer = Boolean.parseBoolean(tmpValue);
                    break;
                default:
                    // Any other type receives the trimmed string, so only fields that can hold a
                    // String accept it.
                    valueTransfer = tmpValue;
            }
            field.set(bean, valueTransfer);
        } catch (IllegalAccessException e) {
            LOGGER.error("reflect set field value error,{}", e.getMessage());
        }
    }

    private static List<Field> getAllFields(Object object) {
        Class clazz = object.getClass();
        List<Field> fieldList = new ArrayList<>();
        // Walks up to Object, collecting the declared fields of every class, including private and
        // static ones.
        while (clazz != null) {
            fieldList.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }
        return fieldList;
    }


    /**
     * get properties by group.
     *
     * @param prefix the prefix for this group
     * @param stripPrefix if strip prefixed key.
     * @return the properties group
     */
    public Properties getPropertiesByGroup(String prefix, boolean stripPrefix) {
        Properties group = new Properties();
        // A missing trailing dot is added, so the prefixes pool and pool. both select pool.* keys
        // but not poolSize.
        String finalPrefix = !prefix.endsWith(".") ? (prefix + ".") : prefix;
        int len = finalPrefix.length();

        properties.entrySet().stream()
                .filter(entry -> entry.getKey().toString().startsWith(finalPrefix))
                .forEach(entry -> {
                    String key = entry.getKey().toString();
                    Object value = entry.getValue();

                    // With stripPrefix set, pool.maxTotal is stored as maxTotal, because the first
                    // len = 5 characters are cut.
                    group.put(stripPrefix ? key.substring(len) : key, value);
                });

        return group;
    }


}
