package com.ixtavan.commons.lang.utils.bean;

import com.google.common.base.CaseFormat;
import com.google.common.reflect.TypeToken;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Bean and table field helpers for DaoTemplate. Bean fields are camel case (userName) and table
 * fields are lower case with underscores (user_name).
 */
public class BeanUtils {

    public static String convertBeanField2TableField(String beanField) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, beanField);
    }

    public static String convertTableField2BeanField(String tableField) {
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, tableField);
    }

    /**
     * The actual type arguments of the class's generic superclass, for example User for
     * UserDao extends DaoTemplate&lt;User&gt;.
     */
    public static Class[] getActualTypeClass(Class<?> clazz) {
        Type[] types = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments();
        return Arrays.stream(types).map(type -> (Class<?>) type).toArray(Class[]::new);
    }

    /**
     * Property names that have a getter, in name order; "class" is left out.
     */
    public static List<String> getBeanFieldsFromBean(Class<?> clazz) {
        return getPropertyDescriptors(clazz).map(PropertyDescriptor::getName).collect(Collectors.toList());
    }

    public static List<String> getTableFieldsFromBeanFields(List<String> beanFields) {
        return beanFields.stream().map(BeanUtils::convertBeanField2TableField).collect(Collectors.toList());
    }

    /**
     * Public getters in property name order; getClass is left out.
     */
    public static List<Method> getGetterFromBean(Class<?> clazz) {
        return getPropertyDescriptors(clazz).map(PropertyDescriptor::getReadMethod).collect(Collectors.toList());
    }

    /**
     * getUserName and isUserName both give userName.
     */
    public static List<String> getBeanFieldsFromGetter(List<Method> getters) {
        return getters.stream().map(getter -> {
            String name = getter.getName();
            return Introspector.decapitalize(name.substring(name.startsWith("is") ? 2 : 3));
        }).collect(Collectors.toList());
    }

    /**
     * The setter of the field, or null when the bean has none.
     */
    public static Method getSetterFromBeanByField(Class<?> clazz, String beanField) {
        return getPropertyDescriptors(clazz).filter(pd -> pd.getName().equals(beanField))
                .map(PropertyDescriptor::getWriteMethod).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The class itself with all its superclasses and interfaces.
     */
    public static <C> Set<Class<? super C>> getAllSuperClass(Class<C> clazz) {
        return TypeToken.of(clazz).getTypes().rawTypes();
    }

    private static Stream<PropertyDescriptor> getPropertyDescriptors(Class<?> clazz) {
        try {
            return Arrays.stream(Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors())
                    .filter(pd -> pd.getReadMethod() != null);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
