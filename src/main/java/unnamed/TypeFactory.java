package unnamed;

import com.google.inject.internal.MoreTypes;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

public final class TypeFactory {


    /**
     * Builds a top-level parameterized type; the owner is always null.
     */
    public static ParameterizedType newParameterizedType(Type type, Type... typeArguments) {
        return newParameterizedTypeWithOwner(null, type, typeArguments);
    }

    public static ParameterizedType newParameterizedTypeWithOwner(
            final Type ownerType, final Type rawType, final Type... typeArguments) {
        return new MoreTypes.ParameterizedTypeImpl(ownerType, rawType, typeArguments);
    }

    public static GenericArrayType newGenericArrayType(Type componentType) {
        return new MoreTypes.GenericArrayTypeImpl(componentType);
    }
    /**
     * Wildcard "? super bound": the bound is the lower bound and MoreTypes.a is passed as the
     * upper bounds.
     */
    public static WildcardType supertypeOf(Type bound) {
        return new MoreTypes.WildcardTypeImpl(new Type[] { bound },MoreTypes.a);
    }

    /**
     * Wildcard "? extends bound": the upper bound is the given type and Object is the lower bound.
     */
    public static WildcardType subtypeOf(Type bound) {
        return new MoreTypes.WildcardTypeImpl(new Type[] { Object.class }, new Type[] { bound });
    }

    /**
     * Type of ValueProvider<providedType>, for example ValueProvider<String> when passed
     * String.class.
     */
    public static ParameterizedType providerOf(Type providedType) {
        return TypeFactory.newParameterizedType(ValueProvider.class, providedType);
    }

}
