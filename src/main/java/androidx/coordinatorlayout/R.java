package androidx.coordinatorlayout;

public final class R {
  private R() {
  }

  public static final class attr {
    public static final int coordinatorLayoutStyle = 2130968676;
    public static final int keylines = 2130968733;
    public static final int layout_anchor = 2130968737;
    public static final int layout_anchorGravity = 2130968738;
    public static final int layout_behavior = 2130968739;
    public static final int layout_dodgeInsetEdges = 2130968740;
    public static final int layout_insetEdge = 2130968741;
    public static final int layout_keyline = 2130968742;
    public static final int statusBarBackground = 2130968812;

    private attr() {
    }
  }

  public static final class id {
    public static final int bottom = 2131296327;
    public static final int end = 2131296353;
    public static final int left = 2131296378;
    public static final int none = 2131296397;
    public static final int right = 2131296419;
    public static final int start = 2131296454;
    public static final int top = 2131296482;

    private id() {
    }
  }

  public static final class style {
    public static final int Widget_Support_CoordinatorLayout = 2131820915;

    private style() {
    }
  }

  public static final class styleable {
    public static final int[] CoordinatorLayout = new int[] {2130968733, 2130968812};

    public static final int CoordinatorLayout_keylines = 0;
    public static final int CoordinatorLayout_statusBarBackground = 1;

    public static final int[] CoordinatorLayout_Layout = new int[] {16842931, 2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742};

    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static final int CoordinatorLayout_Layout_layout_anchor = 1;
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static final int CoordinatorLayout_Layout_layout_behavior = 3;
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static final int CoordinatorLayout_Layout_layout_keyline = 6;

    private styleable() {
    }
  }
}
