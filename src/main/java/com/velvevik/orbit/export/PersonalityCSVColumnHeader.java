package com.velvevik.orbit.export;

/**
 * Fixed set of captions for the columns of a personality CSV file. Each constant stores its
 * caption text, and toString and asColumnHeader both return it unchanged. As a result, the
 * caption, not the constant name, appears wherever a constant is turned into text or
 * string-concatenated.
 */
public enum PersonalityCSVColumnHeader {
    ALLOW_SWAPPING("Allow Swapping"), COLOR("Color"), DEVICE("Device"),
    DEVICE_MANAGED("Area Managed By Device"),
    DIFF_PAIR("Diff Pair"), DIFF_PAIR_COLOR("Diff Pair Color"),
    GROUP("Group"), HARD_PERSONALITY("Hard Personality"),
    IGNORE_GRID("Ignore Grid"), NET("Net"), PIN("Pin"), VOLTAGE("Voltage"),
    PIN_ASSIGN_RATIO("Pin Assign Ratio"), PLACE_AREA("Placement Area"),
    PLACE_AREA_EXCLUSIVE("Placment Area Exclusive"), PLACE_GRID("Placement Grid"),
    POSITION("Placement Position"), POWER_NET("Power Net"),
    POWER_NET_COLOR("Power Net Color"), ROUTE_AREA("Route Area");
    
    String str;
    
    PersonalityCSVColumnHeader(String string) {
        str = string;
    }
    
    @Override
    public String toString() {
        return str;
    }
    
    public String asColumnHeader() {
        return str;
    }
}
