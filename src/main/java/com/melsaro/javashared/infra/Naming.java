/*
 * Builds the two strings needed to bind a native method by hand: its JNI type descriptor, and the
 * decorated export name of its native function. getSignature recurses through array component
 * types down to a primitive letter or class descriptor. mangleName joins the escaped class and
 * method names with an argument stack size counted from the parameter types. mangle keeps ASCII
 * letters and digits, gives four characters short escapes and sends the rest to mangleChar's hex
 * form.
 */
package com.melsaro.javashared.infra;

import java.lang.reflect.Method;

/**
 * Naming utilities for native methods resolving.
 */
public class Naming
{
    /**
     * Gets the signature of a java method in a form which is used to resolve native 
     * methods.
     * @param method
     * @return the signature of a java method in a form which is used to resolve native 
     * methods
     */
    public static String getSignature(Method method)
    {
        // Parameters are appended in declaration order; int f(String, long[]) yields
        // "(Ljava/lang/String;[J)I".
        StringBuffer sig = new StringBuffer();
        sig.append('(');
        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++)
        {
            sig.append(getSignature(params[i]));
        }
        sig.append(')');
        sig.append(getSignature(method.getReturnType()));
        return sig.toString();
    }
    
    /**
     * Returns the signature for a given type.
     * @param clazz
     * @return the signature for a given type.
     */
    public static String getSignature(Class clazz)
    {
        if (clazz.isPrimitive())
        {
            if (boolean.class == clazz)
            {
                return "Z";
            }
            else if (byte.class == clazz)
            {
                return "B";
            }
            else if (char.class == clazz)
            {
                return "C";
            }
            else if (double.class == clazz)
            {
                return "D";
            }
            else if (float.class == clazz)
            {
                return "F";
            }
            else if (int.class == clazz)
            {
                return "I";
            }
            else if (long.class == clazz)
            {
                return "J";
            }
            else if (short.class == clazz)
            {
                return "S";
            }
            else if (void.class == clazz)
            {
                return "V";
            }
            else
            {
                throw new RuntimeException("Unknown type " + clazz);
            }
        }
        else if (clazz.isArray())
        {
            // One "[" is added per dimension, so int[][] gives "[[I".
            return "["+getSignature(clazz.getComponentType());
        }
        // Any other class uses its binary name with slashes, so a nested class keeps its '$', as
        // in "Lp/Outer$In;".
        return "L" + clazz.getName().replace('.','/') + ";";
    }

    /**
     * Builds the decorated native function name matching a java method:
     * "_Java_", the mangled class and method names, and "@" followed by the argument stack size.
     */
    public static String mangleName(Method method) 
    {
        StringBuffer mangledName = new StringBuffer();
        mangledName.append("_Java_");
        mangledName.append(mangle(method.getDeclaringClass().getName()));
        mangledName.append('_');
        mangledName.append(mangle(method.getName()));
        mangledName.append('@');
        mangledName.append(countArgStackSize(method));
        return mangledName.toString();
    }
    
    
    private static int countArgStackSize(Method method)
    {
        // The base 8 covers the JNIEnv pointer and the object or class argument that precede the
        // declared ones, at 4 bytes each. Each long or double then adds 8 and any other parameter
        // 4, so (int, long) gives 20 and the name ends in "@20".
        int stackSize = 8;
        Class[] methodParamTypes = method.getParameterTypes();
        for (int i = 0; i < methodParamTypes.length; i++)
        {
            Class methodParamType = methodParamTypes[i];
            if (methodParamType == Double.TYPE || methodParamType == Long.TYPE)
            {
                stackSize += 8;
            }    
            else
            {
                stackSize += 4;
            }
        }
        return stackSize;
    }
    
    private static String mangle(String original)
    {
        StringBuffer mangledName = new StringBuffer(100);
        int len = original.length();
        for (int i = 0; i < len; i++)
        {
            char c = original.charAt(i);
            if (isalnum(c))
            {
                mangledName.append(c);
            }
            else 
            {
                // A plain '_' already stands for '.', so a real '_' must become "_1"; "a.b.My_Cls"
                // gives "a_b_My_1Cls".
                String replacement = null;
                if (c == '_')
                {
                    replacement = "_1";
                }
                else if (c == '.')
                {
                    replacement = "_";
                }
                else if (c == ';') 
                {
                    replacement = "_2"; 
                }
                else if (c == '[')
                {
                    replacement = "_3"; 
                }
                
                if (replacement != null)
                {
                    mangledName.append(replacement);
                }
                else
                {
                    mangledName.append(mangleChar(c));
                }
            }
        }
        return mangledName.toString();
    }
    
    private static boolean isalnum(char c) {
        // Only ASCII letters and digits pass; anything above 127 is escaped.
        if (c > 127) {
            return false;
        }
        if ((c >= 'A' && c <= 'Z') || 
            (c >= 'a' && c <= 'z') || 
            (c >= '0' && c <= '9')) {
            return true;
        }
        return false;
    }
    
    public static String mangleChar(char c ) 
    {
        String hexCode = Integer.toHexString(c);
        // Pads the hex digits with zeros to five, so the result is always '_' plus five digits;
        // '$' is hex "24", gets three zeros and gives "_00024".
        int extraZeros = 5-hexCode.length();
        char[] chArray = new char[6]; 
        chArray[0] = '_';
        int i;
        for(i=1; i<=extraZeros ; i++)
        {
            chArray[i] = '0';
        }
        for(int j=0 ; i<6 ; i++,j++) 
        {
            chArray[i] = hexCode.charAt(j);
        }
        return new String(chArray);
    }
}
