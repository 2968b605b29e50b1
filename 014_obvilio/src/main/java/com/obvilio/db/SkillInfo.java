package com.obvilio.db;

/** A skill: a row of table 1 of GameDatabase, priced by level as the skill shop sells it. */
public class SkillInfo extends ItemRecord {
}
