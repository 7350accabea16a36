/*
 * Resolves a template file name to a normalized path under the conf folder of the working
 * directory.
 */
package com.talvovik.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

public class EnvUtil {
        public static String GetTemplateLocationPath(String tmplFileName) { 
           Path tmplPath = Paths.get(System.getProperty("user.dir"), "conf", tmplFileName).normalize();
           return tmplPath.toString();
        }
}
