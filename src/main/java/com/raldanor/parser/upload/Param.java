package com.raldanor.parser.upload;

/**
 * A named value sent to the server, or an option (mfu:option of type "conf") applied to the
 * protocol's client.
 */
public final class Param {

  private final String name;
  private final String value;
  private final boolean option;

  private Param(final String name, final String value, final boolean option) {
    this.name = name;
    this.value = value;
    this.option = option;
  }

  public static Param newParam(final String name, final String value) {
    return new Param(name, value, false);
  }

  public static Param newOption(final String name, final String value) {
    return new Param(name, value, true);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean isOption() {
    return option;
  }

  @Override
  public String toString() {
    return String.format(option ? "option %s=%s" : "%s=%s", name, value);
  }
}
