package de.lorvenix.gba.push;

/** A command sent by push, posted on the app's bus for the component it names. */
public class PushCommand {

  private String command;
  private String componentId;

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  public String getComponentId() {
    return componentId;
  }

  public void setComponentId(String componentId) {
    this.componentId = componentId;
  }
}
