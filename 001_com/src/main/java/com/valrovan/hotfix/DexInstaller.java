package com.valrovan.hotfix;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

/**
 * Puts a patch's dex in front of the app's own classes. Android's BaseDexClassLoader keeps its dex files
 * in pathList.dexElements and searches them in order; the patch zip is opened by a DexClassLoader (its
 * optimised dex going to dexDir where the platform still uses one) and that loader's elements are placed
 * before the host loader's. Works on a BaseDexClassLoader only: on a plain JVM the first lookup throws,
 * and LnPatch reports the failure.
 */
public class DexInstaller {

    public static void install(ClassLoader loader, File dexDir, File dexZip) throws Exception {
        Object hostPathList = findField(loader, "pathList").get(loader);
        Field elementsField = findField(hostPathList, "dexElements");
        Object hostElements = elementsField.get(hostPathList);

        ClassLoader patchLoader = new DexClassLoader(dexZip.getAbsolutePath(), dexDir.getAbsolutePath(), null, loader);
        Object patchPathList = findField(patchLoader, "pathList").get(patchLoader);
        Object patchElements = elementsField.get(patchPathList);

        int patchCount = Array.getLength(patchElements);
        int hostCount = Array.getLength(hostElements);
        Object elements = Array.newInstance(hostElements.getClass().getComponentType(), patchCount + hostCount);
        System.arraycopy(patchElements, 0, elements, 0, patchCount);
        System.arraycopy(hostElements, 0, elements, patchCount, hostCount);
        elementsField.set(hostPathList, elements);
    }

    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name + " not found in " + instance.getClass());
    }
}
