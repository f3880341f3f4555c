package com.norsazo.mixit;

/**
 * Gson target for one uploaded item; identifier and order are not sent to the device.
 */
class WorkListItem {
    byte identifier;
    String name;
    String carmake;
    String colorCode;
    byte order;
}
