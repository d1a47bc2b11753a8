package com.lanrarix.template.analysis;

/**
 * Holds a coordinator setting of the template (pad to even or odd page, new file). It is always
 * populable.
 */
public class TemplateCoordinationSettingSection extends SimpleTemplateSection {

  private boolean padToEvenPage;
  private boolean padToOddPage;
  private boolean newFile;

  public TemplateCoordinationSettingSection() {
  }

  public boolean isPadToEvenPage() {
    return padToEvenPage;
  }

  public void setPadToEvenPage(boolean padToEvenPage) {
    this.padToEvenPage = padToEvenPage;
  }

  public boolean isPadToOddPage() {
    return padToOddPage;
  }

  public void setPadToOddPage(boolean padToOddPage) {
    this.padToOddPage = padToOddPage;
  }

  public boolean isNewFile() {
    return newFile;
  }

  public void setNewFile(boolean newFile) {
    this.newFile = newFile;
  }

  @Override
  public boolean isPopulable() {
    return true;
  }
}
