/*
 * Reads background parameters as strings and converts them to int on request; getScmParamForInt
 * and getCadParamForInt go through the same string lookup.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters: key/value rows of cad_bgparam, read on every call. A missing key or an
 * empty value gives the default.
 */
public class CadBgParamUtils {

    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getCadBgParamForString(key, null);
        // The value is trimmed before parsing, so " 30 " gives 30; text that is not an integer
        // makes parseInt throw NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "paramvalue",
                new QFilter[] {new QFilter("paramkey", "=", key)});
        String value = param == null ? null : param.getString("paramvalue");
        // A row whose value is null is treated like a missing row.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Same store as getCadParamForInt.
     */
    public static int getScmParamForInt(String key, int defaultValue) {
        return getCadParamForInt(key, defaultValue);
    }
}
