/*
 * A holder that cannot be instantiated, because its constructor is private; its only public member
 * is the nested two-value State enum.
 */
package com.galvemex.health.model.device;

/**
 * A period in which a hearing aid was charging or running on its battery. Java, since Room 2.6.1's processor
 * cannot read the metadata of Kotlin 2.2 classes, and the cache entity stores the state.
 */
public final class HCChargingPeriod {
  private HCChargingPeriod() {}

  public enum State { CHARGING, DISCHARGING }
}
