package com.obvilio.db;

/** A battle item: a row of table 2 of GameDatabase. */
public class ItemRecord extends ItemInfo {
}
