package unnamed;

import com.google.inject.Provider;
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
     * Wildcard "? super bound": the bound is the lower bound and Object the upper bound.
     */
    public static WildcardType supertypeOf(Type bound) {
        return new MoreTypes.WildcardTypeImpl(new Type[] { Object.class }, new Type[] { bound });
    }

    /**
     * Wildcard "? extends bound": the upper bound is the given type and there is no lower bound.
     */
    public static WildcardType subtypeOf(Type bound) {
        return new MoreTypes.WildcardTypeImpl(new Type[] { bound }, MoreTypes.EMPTY_TYPE_ARRAY);
    }

    /**
     * Type of Provider<providedType>, for example Provider<String> when passed String.class.
     */
    public static ParameterizedType providerOf(Type providedType) {
        return TypeFactory.newParameterizedType(Provider.class, providedType);
    }

}
