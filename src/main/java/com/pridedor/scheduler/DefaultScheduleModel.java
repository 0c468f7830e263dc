package com.pridedor.scheduler;

/**
 * The settings used until others are saved: the "period" type with the close scheduler and
 * both reminders switched off.
 */
public class DefaultScheduleModel extends SchedulerPropertiesImpl {
}
