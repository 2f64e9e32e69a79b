// Stand-in for saaPlotLib.config.PlotConfig (outside plotting library no registry serves): page
// layout of a plot. Width and height are those of the plot area; the margins surround it.
package saaPlotLib.config;

import java.awt.Font;

public class PlotConfig {
  private int width = 800;
  private int height = 400;
  private int leftMargin = 90;
  private int rightMargin = 40;
  private int topMargin = 70;
  private int bottomMargin = 60;
  private String title = "";
  private Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, 18);
  private Font axisFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getLeftMargin() {
    return leftMargin;
  }

  public int getRightMargin() {
    return rightMargin;
  }

  public void setRightMargin(int rightMargin) {
    this.rightMargin = rightMargin;
  }

  public int getTopMargin() {
    return topMargin;
  }

  public int getBottomMargin() {
    return bottomMargin;
  }

  public String getTitle() {
    return title;
  }

  /** Lines of the title are separated by "\n". */
  public void setTitle(String title) {
    this.title = title;
  }

  public Font getTitleFont() {
    return titleFont;
  }

  public void setTitleFont(Font titleFont) {
    this.titleFont = titleFont;
  }

  public Font getAxisFont() {
    return axisFont;
  }

  public void setAxisFont(Font axisFont) {
    this.axisFont = axisFont;
  }
}
