/*
 * Defines wire-use categories, each constant holding in name its lowercase external string, so
 * wu_plating_bar carries "plating_bar".
 */
package com.velvevik.orbit.updio;

public class UpdEnums
{
    public enum WIRE_USE
    {
        wu_normal("normal"),
        wu_wirebond("wirebond"),
        wu_plating_trace("plating_trace"),
        wu_plating_bar("plating_bar"),
        wu_high_density("high_density"),
        wu_etchback_trace("etchback_trace"),
        wu_unknown_trace("unknown_trace");

        public final String name;

        WIRE_USE(String extName)
        {
            name = extName;
        }
    };
}
