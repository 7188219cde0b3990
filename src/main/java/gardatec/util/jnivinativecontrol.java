/*
 * Builds Android view trees from an XML layout description and carries events between those views
 * and jnivinativedispatcher. CreateControl maps each element tag to a control class. Its Attach
 * reads the element's attributes and builds any child controls. At the most derived level, Attach
 * creates the Android View and runs an Init chain that applies layout parameters, colours and
 * listeners. User actions leave through DispatchEvent with the window name and control id, and
 * commands come back through viwindowmanager.PostEvent, which walks a window's control tree with a
 * visitor to the control whose id matches. The window manager singleton keeps the list of shown
 * windows and forwards requests to a handler that must be bound first.
 */
package gardatec.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import gardatec.util.control.jniabsolutelayout;
import gardatec.util.control.jniedittext;
import gardatec.util.control.jnilinearlayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds only static members and nested types, so every control class is reached as
 * jnivinativecontrol.something.
 */
public class jnivinativecontrol
{
    /**
     * Opaque black and white as ARGB ints: black is the default text colour for text views and
     * combo boxes, white for buttons.
     */
    public static final int COLOR_BLACK = Color.parseColor("#000000");
    public static final int COLOR_WHITE = Color.parseColor("#ffffff");

    /**
     * Kinds for m_foregroundType and m_backgroundType. TYPE_DEFAULT leaves the widget's own look
     * or a class-specific default, and TYPE_COLOUR applies the parsed colour field. TYPE_IMAGE
     * applies only to backgrounds, and uses the decoded image path.
     */
    public static final int TYPE_DEFAULT         = 0;
    public static final int TYPE_COLOUR          = 1;
    public static final int TYPE_IMAGE           = 2;

    /**
     * Position values returned by ToPosition. CENTER is Integer.MIN_VALUE and AUTO_POSITION is one
     * above it, and RIGHT and BOTTOM are Integer.MAX_VALUE. LEFT and TOP are plain 0, so they
     * cannot be told apart from an explicit x or y of 0.
     */
    public static final int AUTO_POSITION    = -2147483647;
    public static final int CENTER           = -2147483648;
    public static final int LEFT             = 0;
    public static final int RIGHT            = 2147483647;
    public static final int TOP              = 0;
    public static final int BOTTOM           = 2147483647;


    /**
     * Chooses the control class from the tag name, then lets its Attach read the attributes, build
     * any children and create the Android view; bInitComponent is always true here. An unknown tag
     * logs and returns null, and a failed Attach also returns null, so callers must null-check.
     * For example, a textview element yields a vitextview whose GetView() is a TextView.
     */
    public static vicontrol CreateControl(Context context, String name, Element node)
    {
        vicontrol control = null;

        String tag = node.getNodeName();

        if (tag.equals("window")) {
            viwindow item = new viwindow();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("linearlayout")) {
            vilinearlayout item = new vilinearlayout();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("absolutelayout")) {
            viabsolutelayout item = new viabsolutelayout();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("scrollview")) {
            viscrollview item = new viscrollview();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("combobox")) {
            vicombobox item = new vicombobox();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("radiogroup")) {
            viradiogroup item = new viradiogroup();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("radiobutton")) {
            viradiobutton item = new viradiobutton();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("divider")) {
            vidivider item = new vidivider();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("button")) {
            vibutton item = new vibutton();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("imageview")) {
            viimageview item = new viimageview();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("checkbutton")) {
            vicheckbutton item = new vicheckbutton();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("textview")) {
            vitextview item = new vitextview();
            if (item.Attach(context, name, node, true))
                control = item;
        } else if (tag.equals("textctrl")) {
            vitextctrl item = new vitextctrl();
            if (item.Attach(context, name, node, true))
                control = item;
        } else {
            jnilog.Error("Invalid viml tag");
        }

        return control;
    }

    /**
     * Callback for Visit walks. Returning false from OnVisit stops the walk, and vidispevent uses
     * that to end its search once it has handled the matching control.
     */
    public interface vivisitor
    {
        boolean OnVisit(viview item);
    }

    /**
     * Base of every control: Attach parses the attributes shared by all elements, and Init applies
     * them to the Android view. In each subclass, Attach calls super with bInitComponent false,
     * and only the most derived Attach creates the View and calls Init. Init then calls super
     * first, so each level configures only what it added.
     */
    public static class viview
    {
        /**
         * Container that holds this control, set by the container that created it. It stays null
         * for a window, because nothing calls SetParent on one.
         */
        viview m_parent;
        protected String m_name;
        protected String m_id;
        /**
         * Position from the x and y attributes after ToPosition. It may hold CENTER, RIGHT/BOTTOM
         * or AUTO_POSITION instead of a pixel value.
         */
        protected int    m_x;
        protected int    m_y;
        /**
         * Layout size in pixels, or the LayoutParams constants MATCH_PARENT (-1) or WRAP_CONTENT
         * (-2). A missing attribute means MATCH_PARENT.
         */
        protected int    m_width;
        protected int    m_height;
        protected int    m_foregroundType   = TYPE_DEFAULT;
        protected int    m_foregroundColour;
        protected int    m_backgroundType   = TYPE_DEFAULT;
        protected int    m_backgroundColour;
        protected String m_backgroundImage  = "";
        /**
         * Gravity masks built from the gravity and layout_gravity attributes. 0 means none was
         * given, and Init and the subclasses replace it with LEFT | CENTER_VERTICAL.
         */
        protected int    m_gravity;
        protected int    m_layoutGravity;
        /**
         * Offsets read by absolute containers, which turn them into the child's left and top
         * margins inside a FrameLayout.
         */
        protected int    m_layoutX;
        protected int    m_layoutY;
        protected int    m_layoutMarginTop;
        protected int    m_layoutMarginBottom;
        protected int    m_layoutMarginLeft;
        protected int    m_layoutMarginRight;
        /**
         * LinearLayout weight, held as int and copied into the float LayoutParams.weight.
         */
        protected int    m_weight;

        protected boolean m_visibility = true;
        protected boolean m_enable     = true;

        /**
         * View built by Init. It stays null until Init runs, so GetView and ProcessEvent need a
         * control created with bInitComponent true.
         */
        protected View    m_view        = null;

        /**
         * Set from onclick="on" and ontouch="on". Init attaches the listeners that forward these
         * to DispatchEvent only when they are true.
         */
        protected boolean m_onclick     = false;
        protected boolean m_ontouch     = false;

        /**
         * Reads every shared attribute from the element. DOM getAttribute returns an empty string
         * for a missing attribute, which is why each check compares against "" and not null. Only
         * the exact text "false" turns visibility or enable off. bInitComponent is ignored at this
         * level and the result is always true; subclasses add their own parsing and view creation
         * on top.
         */
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            String text;

            m_name = name;
            m_id   = node.getAttribute("id");
            text   = node.getAttribute("visibility");
            if (text.equals("false"))
                m_visibility = false;
            else
                m_visibility = true;

            text   = node.getAttribute("enable");
            if (text.equals("false"))
                m_enable = false;
            else
                m_enable = true;

            text   = node.getAttribute("x");
            m_x    = ToPosition(text);

            text   = node.getAttribute("y");
            m_y    = ToPosition(text);

            text   = node.getAttribute("width");
            // Missing text or MATCH_PARENT gives MATCH_PARENT, and WRAP_CONTENT gives
            // WRAP_CONTENT. Any other text is read as a number with MATCH_PARENT as the fallback,
            // so width="120" gives 120 pixels.
            if (text.equals("MATCH_PARENT") || text.equals(""))
                m_width = LinearLayout.LayoutParams.MATCH_PARENT;
            else if (text.equals("WRAP_CONTENT"))
                m_width = LinearLayout.LayoutParams.WRAP_CONTENT;
            else
                m_width = jniutil.ValueOf(text,LinearLayout.LayoutParams.MATCH_PARENT);

            text   = node.getAttribute("height");
            if (text.equals("MATCH_PARENT") || text.equals(""))
                m_height = LinearLayout.LayoutParams.MATCH_PARENT;
            else if (text.equals("WRAP_CONTENT"))
                m_height = LinearLayout.LayoutParams.WRAP_CONTENT;
            else
                m_height = jniutil.ValueOf(text, LinearLayout.LayoutParams.MATCH_PARENT);

            text = node.getAttribute("foreground_colour");
            // Colours are written without the leading #, so "ff0000" becomes "#ff0000".
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, and
            // nothing here catches it.
            if (!text.equals("")) {
                m_foregroundType   = TYPE_COLOUR;
                m_foregroundColour = Color.parseColor("#" + text);
            }

            text = node.getAttribute("background_colour");
            if (!text.equals("")) {
                m_backgroundType   = TYPE_COLOUR;
                m_backgroundColour = Color.parseColor("#" + text);
            }

            // Read after background_colour, so when both are present the image wins:
            // m_backgroundType ends as TYPE_IMAGE, and the colour is kept but never applied.
            text = node.getAttribute("background_image");
            if (!text.equals("")) {
                m_backgroundType = TYPE_IMAGE;
                text = DecodePath(text);
                m_backgroundImage = text;
            }

            // Gravity words are matched as substrings and OR-ed together, so "left|top" gives LEFT
            // | TOP. Any word containing "center", such as center_vertical, adds the full CENTER
            // mask.
            text = node.getAttribute("gravity");
            if (text.equals(""))
                m_gravity = 0;
            else {
                m_gravity = 0;
                if (text.contains("left"))      m_gravity |= Gravity.LEFT;
                if (text.contains("right"))     m_gravity |= Gravity.RIGHT;
                if (text.contains("top"))       m_gravity |= Gravity.TOP;
                if (text.contains("bottom"))    m_gravity |= Gravity.BOTTOM;
                if (text.contains("center"))    m_gravity |= Gravity.CENTER;
            }

            text = node.getAttribute("layout_gravity");
            if (text.equals(""))
                m_layoutGravity = 0;
            else {
                m_layoutGravity = 0;
                if (text.contains("left"))      m_layoutGravity |= Gravity.LEFT;
                if (text.contains("right"))     m_layoutGravity |= Gravity.RIGHT;
                if (text.contains("top"))       m_layoutGravity |= Gravity.TOP;
                if (text.contains("bottom"))    m_layoutGravity |= Gravity.BOTTOM;
                if (text.contains("center"))    m_layoutGravity |= Gravity.CENTER;
            }

            // Margins are pixel values read with 0 as the fallback, and Init applies only values
            // above 0.
            text = node.getAttribute("layout_margin_top");
            if (text.equals(""))
                m_layoutMarginTop = 0;
            else
                m_layoutMarginTop = jniutil.ValueOf(text, 0);

            text = node.getAttribute("layout_margin_bottom");
            if (text.equals(""))
                m_layoutMarginBottom = 0;
            else
                m_layoutMarginBottom = jniutil.ValueOf(text, 0);

            text = node.getAttribute("layout_margin_left");
            if (text.equals(""))
                m_layoutMarginLeft = 0;
            else
                m_layoutMarginLeft = jniutil.ValueOf(text, 0);

            text = node.getAttribute("layout_margin_right");
            if (text.equals(""))
                m_layoutMarginRight = 0;
            else
                m_layoutMarginRight = jniutil.ValueOf(text, 0);

            // Used only by absolute containers. The fallback 0 places the child at the container's
            // top-left corner.
            text = node.getAttribute("layout_x");
            if (text.equals(""))
                m_layoutX = 0;
            else
                m_layoutX = jniutil.ValueOf(text, 0);

            text = node.getAttribute("layout_y");
            if (text.equals(""))
                m_layoutY = 0;
            else
                m_layoutY = jniutil.ValueOf(text, 0);

            text = node.getAttribute("weight");
            if (text.equals(""))
                m_weight = 0;
            else
                m_weight = jniutil.ValueOf(text, 0);

            // Only the exact text "on" enables the listener; anything else, including "true",
            // leaves it off.
            text = node.getAttribute("onclick");
            if (text.equals("on"))
                m_onclick = true;
            else
                m_onclick = false;

            text = node.getAttribute("ontouch");
            if (text.equals("on"))
                m_ontouch = true;
            else
                m_ontouch = false;

            return true;
        }

        /**
         * Binds the built view to this control and applies the shared attributes. The view's tag
         * is set to this object, so code holding only the View can reach its control. The
         * LayoutParams made here are LinearLayout ones; absolute containers pass their own
         * FrameLayout params when adding the child, and those replace them.
         */
        boolean Init(Context context, View view)
        {
            m_view = view;
            m_view.setTag(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(m_width, m_height);
            params.weight = m_weight;


            // With no layout_gravity, the child sits at the left and is centred vertically inside
            // a LinearLayout parent.
            if (m_layoutGravity == 0)
                params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            else
                params.gravity = m_layoutGravity;

            if (m_layoutMarginTop > 0)
                params.topMargin = m_layoutMarginTop;

            if (m_layoutMarginBottom > 0)
                params.bottomMargin = m_layoutMarginBottom;

            if (m_layoutMarginLeft > 0)
                params.leftMargin = m_layoutMarginLeft;

            if (m_layoutMarginRight > 0)
                params.rightMargin = m_layoutMarginRight;

            m_view.setLayoutParams(params);


            // The image is looked up by its decoded path, and if none is found the view keeps its
            // default background. setBackground exists only from API 16 (JELLY_BEAN), so older
            // devices use setBackgroundDrawable.
            if (m_backgroundType == TYPE_IMAGE) {
                int version = android.os.Build.VERSION.SDK_INT;
                jniimage image = (jniimage)jniutil.FindImage(m_backgroundImage);
                if (image != null)
                    if (version < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        m_view.setBackgroundDrawable(new BitmapDrawable(image.GetBitmap()));
                    } else {
                        m_view.setBackground(new BitmapDrawable(image.GetBitmap()));
                    }
            } else if (m_backgroundType == TYPE_COLOUR)
                m_view.setBackgroundColor(m_backgroundColour);

            // A click is forwarded with an empty value, as DispatchEvent("onclick", "").
            if (m_onclick) {
                jnilog.Debug("Attaching onclick listener ..."); 
                m_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        jnilog.Debug("onClick");
                        DispatchEvent("onclick","");
                    }
                });
            }

            if (m_ontouch) {
                jnilog.Debug("Attaching ontouch listener ..."); 
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // and any click listener still receive it.
                m_view.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        jnilog.Debug("onTouch");
                        DispatchMotionEvent(event);
                        return false;
                    }
                });
            }

            // Hidden controls use GONE, so they take no space in the layout; visible is the view's
            // default and needs no call.
            if (!m_visibility)
                m_view.setVisibility(View.GONE);

            return true;
        }

        public void SetParent(viview parent)
        {
            m_parent = parent;
        }

        public viview GetParent()
        {
            return m_parent;
        }

        public String GetName()
        {
            return m_name;
        }

        public String GetId()
        {
            return m_id;
        }

        /**
         * Returns the parsed layout value, which may be MATCH_PARENT or WRAP_CONTENT and not a
         * measured size.
         */
        public int GetWidth()
        {
            return m_width;
        }

        public int GetHeight()
        {
            return m_height;
        }

        /**
         * Returns the ToPosition result, which may be a position constant such as CENTER.
         */
        public int GetX()
        {
            return m_x;
        }

        public int GetY()
        {
            return m_y;
        }

        public View GetView()
        {
            return m_view;
        }

        /**
         * Default for controls that do not override it: reports success without calling the
         * visitor, so such a control would be passed over by searches like PostEvent.
         */
        public boolean Visit(vivisitor visitor)
        {
            jnilog.Current();
            return true;
        }

        /**
         * Converts the attribute text with jniutil.FromHexString. Both background_image and
         * set_background_image go through it before the image lookup.
         */
        public String DecodePath(String value)
        {
            return jniutil.FromHexString(value);
        }

        /**
         * Turns a touch into a key=value; payload and sends it as an ontouch event. Only DOWN,
         * MOVE and UP get a name, so other actions such as CANCEL go out with an empty name. x and
         * y are relative to the view and raw_x and raw_y to the screen. For example:
         * name=TOUCH_DOWN;x=12.0;y=30.5;;raw_x=112.0;raw_y=430.5;
         */
        public void DispatchMotionEvent(MotionEvent event)
        {
            jnilog.Debug("DispatchMotionEvent");

            String stype = "";
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                stype = "TOUCH_DOWN";
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
                stype = "TOUCH_MOVE";
            else if (event.getAction() == MotionEvent.ACTION_UP)
                stype = "TOUCH_UP";

            DispatchEvent("ontouch","name=" + stype + ";" + 
                                    "x="    + String.valueOf(event.getX()) + ";" +
                                    "y="    + String.valueOf(event.getY()) + ";;" +
                                    "raw_x=" + String.valueOf(event.getRawX()) + ";" +
                                    "raw_y=" + String.valueOf(event.getRawY()) + ";");
        }

        /**
         * Each outgoing event carries this control's name, which is the window name its container
         * passed down, and its id. PostEvent uses that same pair to find a control.
         */
        public void DispatchEvent(String eventType, String eventValue)
        {
            jnivinativedispatcher.DispatchEvent(m_name, m_id, eventType, eventValue);
        }

        /**
         * Handles the commands every control understands, and ignores unknown ones; subclasses try
         * their own commands first and pass the rest here. set_visibility treats only "false" as
         * hidden. Colour commands take hex text without #, and an empty value is ignored.
         */
        public void ProcessEvent(String eventType, String eventValue)
        {
            View view = GetView();
            assert view != null;
            if (eventType.equals("set_visibility")) {
                jnilog.Debug("Setting visibility of " + GetId() + " to " + eventValue);
                view.setVisibility(((eventValue.equals("false")) ? View.GONE : View.VISIBLE));
            } else if (eventType.equals("set_background_colour")) {
                jnilog.Debug("setBackgroundColor : " + eventValue);
                if (!eventValue.equals(""))
                    view.setBackgroundColor(Color.parseColor("#" + eventValue));
            } else if (eventType.equals("set_background_image")) {
                jnilog.Debug("set_background_image : " + eventValue);
                if (!eventValue.equals("")) {
                    String path = DecodePath(eventValue);
                    jnilog.Debug("set_background_image : " + path);
                    jniimage image = (jniimage)jniutil.FindImage(path);
                    if (image != null) {
                        int version = android.os.Build.VERSION.SDK_INT;
                        if (version < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            view.setBackgroundDrawable(new BitmapDrawable(image.GetBitmap()));
                        } else {
                            view.setBackground(new BitmapDrawable(image.GetBitmap()));
                        }
                    }
                }
            }
        }

        /**
         * Maps a position word or number. "", "auto" and "center" give CENTER, left and top give
         * 0, and right and bottom give Integer.MAX_VALUE. Other text is read as a number with
         * AUTO_POSITION as the fallback. For example, "40" gives 40, "top" gives 0 and "" gives
         * -2147483648.
         */
        int ToPosition(String value)
        {
            return (value.equals("auto") || value.equals("") ||
                    value.equals("center"))                          ? CENTER :
                   (value.equals("left"))                            ? LEFT :
                   (value.equals("right"))                           ? RIGHT :
                   (value.equals("top"))                             ? TOP :
                   (value.equals("bottom"))                          ? BOTTOM : jniutil.ValueOf(value,AUTO_POSITION);
         }
    }

    /**
     * Common type for everything CreateControl returns; it adds nothing to viview.
     */
    public static class vicontrol extends viview
    {
    }

    /**
     * Container base: owns the ordered child list built from its child elements and handles the
     * add and remove commands. Children are created during Attach, before this container's view
     * exists, so subclass Init can add each child's finished view.
     */
    public static class vilayout extends vicontrol 
    {
        /**
         * Children in document order. Init adds their views in this order, and Visit walks them in
         * it.
         */
        protected ArrayList<vicontrol> m_controls = new ArrayList<vicontrol>();
        /**
         * From dismiss_keypad: true when the attribute is missing or "true", false for any other
         * text. Only the Init of jnilinearlayout and jniabsolutelayout views consults it.
         */
        protected boolean m_dismissKeypad = true;

        /**
         * Parses an XML fragment and builds a control from its root element, such as <button
         * id='ok' label='OK'/>. Returns null when parsing fails or no element is found; parse
         * errors are logged and not rethrown.
         */
        public vicontrol CreateControlNode(Context context, String name, String xml)
        {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder        builder = factory.newDocumentBuilder();
                InputSource            source  = new InputSource(new StringReader(xml));
                Document               doc     = builder.parse(source);

                NodeList nodes                 = doc.getChildNodes();
                for (int jj = 0; jj < nodes.getLength(); ++jj) {
                    Node   node                = nodes.item(jj);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        return CreateControl(context, name, (Element)node);
                    }
                }
            } catch (org.xml.sax.SAXException e) {
                jnilog.Error(e.getMessage());
            } catch (java.io.IOException e) {
                jnilog.Error(e.getMessage());
            } catch(ParserConfigurationException e ){
                e.printStackTrace();
                jnilog.Error(e.getMessage());
            }

            return null;
        }

        /**
         * Removes only the first child whose id matches. The break ends the loop right after the
         * list has shifted.
         */
        void RemoveControlById(String id)
        {
            for (int jj = 0; jj < m_controls.size(); ++jj) {
                vicontrol control = m_controls.get(jj);

                jnilog.Debug("Matching " + control.GetId() + " to " + id); 

                // GetId gives "" for a control with no id attribute, so such a control matches
                // only an empty search id.
                if (control.GetId().equals(id)) {
                    m_controls.remove(jj);
                    break;
                }
            }
        }

        /**
         * Linear search over direct children only, so controls nested in a child layout are not
         * found; the first match wins.
         */
        vicontrol FindControlById(String id)
        {
            for (int jj = 0; jj < m_controls.size(); ++jj) {
                vicontrol control = m_controls.get(jj);

                jnilog.Debug("Matching " + control.GetId() + " to " + id); 

                if (control.GetId().equals(id))
                    return control;
            }

            return null;
        }

        /**
         * Parses the shared attributes and builds every element child with CreateControl, passing
         * down the same name so all controls in a window share it. Children with an unknown tag or
         * a failed Attach are dropped without failing the parent. The subclasses create the view,
         * so false goes to super.
         */
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                if (!super.Attach(context, name, node, false))
                    break;

                String text = node.getAttribute("dismiss_keypad");
                if (!text.equals("true") && !text.equals(""))
                    m_dismissKeypad = false;
                else
                    m_dismissKeypad = true;

                NodeList nodes = node.getChildNodes();
                for (int nn = 0; nn < nodes.getLength(); ++nn) {
                    Node   item                = nodes.item(nn);

                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        vicontrol control = CreateControl(context, name, (Element)item);
                        if (control != null) {
                            control.SetParent(this);
                            m_controls.add(control);
                        }
                    }
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        /**
         * Pre-order walk: the visitor sees this container before its children, in list order. A
         * false for the container stops before its children, and a false from any child subtree
         * makes this call return false, so a stop reaches the top of the tree.
         */
        @Override
        public boolean Visit(vivisitor visitor)
        {
            boolean result = false;

            do
            {
                if (!visitor.OnVisit(this))
                    break;

                for (int ii = 0; ii < m_controls.size(); ++ii) {
                    vicontrol control = m_controls.get(ii);
                    if (!control.Visit(visitor))
                        return false;
                }

                result = true;

            } while(false);

            return result;
        }

        /**
         * Adds the layout commands: add_control takes an XML fragment in eventValue, and
         * remove_control takes the id of a direct child. The do/while(false) lets break leave
         * after a failed step.
         */
        public void ProcessEvent(String eventType, String eventValue)
        {
            jnilog.Current();

            do {
                if (!(GetView() instanceof ViewGroup)) {
                    jnilog.Error("This is not a ViewGroup(layout)");
                    super.ProcessEvent(eventType, eventValue);
                    break;
                }

                ViewGroup layout = (ViewGroup) GetView();

                if (eventType.equals("add_control")) {
                    jnilog.Debug("Adding control " + eventValue); 
                    vicontrol control = CreateControlNode(layout.getContext(), GetName(), eventValue);
                    if (control == null) {
                        jnilog.Debug("Unable to create control from node"); 
                        break;
                    }

                    control.SetParent(this);
                    m_controls.add(control);

                    // A FrameLayout container places the new child using layout_x and layout_y as
                    // its left and top margins. A LinearLayout reuses the params the child's Init
                    // already set. For any other ViewGroup the child is recorded in m_controls,
                    // but its view is not attached.
                    if (GetView() instanceof FrameLayout) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(control.m_width,control.m_height);
                        params.leftMargin = control.m_layoutX;
                        params.topMargin  = control.m_layoutY;
                        layout.addView(control.GetView(), params);
                    } else if (GetView() instanceof LinearLayout) {
                        layout.addView(control.GetView());
                    }

                    jnilog.Debug("Control has been added"); 
                } else if (eventType.equals("remove_control")) {
                    jnilog.Debug("Removing control " + eventValue); 
                    vicontrol control = FindControlById(eventValue);
                    if (control == null) {
                        jnilog.Debug("No control found"); 
                        break;
                    }

                    jnilog.Debug("removed"); 
                    // The view is detached before the list entry is removed. Both steps look up
                    // the same id, so the same first match leaves both the view and the list.
                    layout.removeView(control.GetView());

                    RemoveControlById(eventValue);
                } else
                    super.ProcessEvent(eventType, eventValue);
            } while (false);
        }
    }

    /**
     * Vertical or horizontal stack whose view is a jnilinearlayout, or a RadioGroup when the
     * subclass is viradiogroup.
     */
    public static class vilinearlayout extends vilayout
    {
        protected int m_orientation;

        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                if (!super.Attach(context, name, node, false))
                    break;

                // Only "horizontal" gives a horizontal layout; anything else, including a missing
                // attribute, is vertical.
                String orientation = node.getAttribute("orientation");
                if (orientation.equals("horizontal"))
                    m_orientation = LinearLayout.HORIZONTAL;
                else
                    m_orientation = LinearLayout.VERTICAL;

                // Skipped when a subclass called with bInitComponent false, which leaves view
                // creation to that subclass.
                if (bInitComponent && !Init(context, new jnilinearlayout(context)))
                    break;

                bResult = true;
            } while(false);

            return bResult;
        }

        /**
         * Takes LinearLayout, so viradiogroup can pass its RadioGroup. This is a separate overload
         * from viview.Init, so the super call reaches the base version.
         */
        boolean Init(Context context, LinearLayout layout)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, layout))
                    break;

                // Keypad dismissal is enabled only when the view is a jnilinearlayout,
                // dismiss_keypad allows it, and no ontouch listener was attached.
                if ((layout instanceof jnilinearlayout) && m_dismissKeypad && !m_ontouch)
                    ((jnilinearlayout)layout).EnableDismissKeypad();

                layout.setOrientation(m_orientation);
                if (m_gravity == 0)
                    layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                else
                    layout.setGravity(m_gravity);

                // The children's views already exist from Attach. They are added in list order,
                // each keeping the LinearLayout params its own Init set.
                for (int ii = 0; ii < m_controls.size(); ++ii) {
                    vicontrol control = m_controls.get(ii); 
                    layout.addView(control.GetView());
                }

                bResult = true;
            } while(false);

            return bResult;
        }
    }

    /**
     * Container that places each child at its layout_x and layout_y offset inside a
     * FrameLayout-based jniabsolutelayout.
     */
    public static class viabsolutelayout extends vilayout
    {
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                if (!super.Attach(context, name, node, false))
                    break;

                if (bInitComponent && !Init(context, new jniabsolutelayout(context)))
                    break;

                bResult = true;
            } while(false);

            return bResult;
        }

        boolean Init(Context context, FrameLayout layout)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, layout))
                    break;

                // Same conditions as in vilinearlayout: a jniabsolutelayout view, dismiss_keypad
                // allowed, and no ontouch listener.
                if ((layout instanceof jniabsolutelayout) && m_dismissKeypad && !m_ontouch)
                    ((jniabsolutelayout)layout).EnableDismissKeypad();

                for (int ii = 0; ii < m_controls.size(); ++ii) {
                    vicontrol control = m_controls.get(ii);

                    jnilog.Debug("Adding control to framelayout "); 

                    // Each child gets FrameLayout params with its own width and height, and its
                    // layout_x and layout_y as left and top margins. For example, layout_x="30"
                    // layout_y="50" puts its top-left corner 30 px right and 50 px down. Its
                    // gravity and margin attributes are replaced by these params.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(control.m_width,control.m_height);
                    params.leftMargin = control.m_layoutX;
                    params.topMargin  = control.m_layoutY;

                    layout.addView(control.GetView(), params);
                }

                bResult = true;
            } while(false);

            return bResult;
        }
    }
        
    /**
     * Top of a window description. It wraps the first element child as its root layout and keeps
     * window settings that the handler reads through GetTitle and GetFlag.
     */
    public static class viwindow extends vicontrol
    {
        /**
         * Root control. After a successful Attach it is not null, and GetView and Visit rely on
         * that.
         */
        protected vicontrol m_layout = null;
        /**
         * Stays -1 until SetWindowId assigns a value.
         */
        protected int m_windowId = -1;
        protected String m_title = "";
        protected boolean m_actionbarEnable = true;
        protected boolean m_movableEnable   = true;

        /**
         * The name attribute replaces the name argument, so the empty name from
         * viwindowmanager.Create is overridden and every control below inherits the window's own
         * name. Only the first element child becomes the root; later element children are ignored.
         * Fails when there is no element child or the root cannot be built, so CreateControl
         * returns null.
         */
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                name = node.getAttribute("name");

                if (!super.Attach(context, name, node, false))
                    break;

                String text = node.getAttribute("actionbar_enable");
                if (text.equals("false"))
                    m_actionbarEnable = false;
                else
                    m_actionbarEnable = true;

                text = node.getAttribute("movable_enable");
                if (text.equals("false"))
                    m_movableEnable = false;
                else
                    m_movableEnable = true;

                m_title = node.getAttribute("title");

                NodeList nodes = node.getChildNodes();
                for (int ii = 0; ii < nodes.getLength(); ++ii) {
                    Node item = nodes.item(ii);

                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        m_layout = CreateControl(context, name, (Element)item);
                        break;
                    }
                }

                if (m_layout == null) {
                    jnilog.Error("Unable to find root view for window");
                    break;
                }

                m_layout.SetParent(this);

                bResult = true;
            } while(false);

            return bResult;
        }

        /**
         * The window has no view of its own; this returns the root layout's view.
         */
        public View GetView()
        {
            return m_layout.GetView();
        }

        public String GetName()
        {
            return m_name;
        }

        public String GetTitle()
        {
            return m_title;
        }

        public void SetWindowId(int windowId)
        {
            m_windowId = windowId;
        }

        public int GetWindowId()
        {
            return m_windowId;
        }

        /**
         * Flag bits for the handler. With neither attribute set to "false", the result is
         * ACTIONBAR_ENABLE | MOVABLE_ENABLE = 0x0003.
         */
        public int GetFlag()
        {
            int flag = 0;
            if (m_actionbarEnable)
                flag |= jnivinativecontrol.ACTIONBAR_ENABLE;

            if (m_movableEnable)
                flag |= jnivinativecontrol.MOVABLE_ENABLE;

            return flag;
        }

        /**
         * Visits the window itself, then its whole root subtree, and returns false as soon as the
         * visitor does.
         */
        @Override
        public boolean Visit(vivisitor visitor)
        {
            if (!visitor.OnVisit(this))
                return false;

            return m_layout.Visit(visitor);
        }

        /**
         * Windows answer only set_position, and every other command is dropped without reaching
         * viview. eventValue is a key=value; document read with jniportabledoc, and each
         * coordinate goes through ToPosition. So x="left" with y missing sends
         * request=set_position;x=0;y=-2147483648; to the bound handler.
         */
        public void ProcessEvent(String eventType, String eventValue)
        {
            if (eventType.equals("set_position")) {
                jniportabledoc request = new jniportabledoc(eventValue);
                int x = ToPosition(request.GetValue("x", ""));
                int y = ToPosition(request.GetValue("y", ""));
                String message = "request=set_position;x=" + x + ";y=" + y + ";";
                viwindowmanager.SharedInstance().OnSendMessage(this,message);
            }
        }
    }

    /**
     * Registry of shown windows that turns named requests into calls on a bound handler.
     * BindHandler must run before any method other than Create. Show adds a window to the list,
     * and Close and CloseAll take windows out.
     */
    public static class viwindowmanager
    {
        public static viwindowmanager   g_inst = null;

        /**
         * Created on the first call; later calls return the same object held in g_inst.
         */
        public static viwindowmanager SharedInstance()
        {
            if (g_inst == null)
               g_inst = new viwindowmanager();
           return g_inst;
        }

        /**
         * Receives the manager's requests for a given window. If Create returns false, Show gives
         * up without recording the window.
         */
        public interface handler
        {
            boolean Create(viwindow window);
            void    Show(viwindow window);
            void    Hide(viwindow window);
            void    Close(viwindow window);
            void    CloseAll();
            void    OnTouchesMoved(viwindow window, View view, MotionEvent event);
            void    OnSendMessage(viwindow window, String message);
        }

        private ArrayList<viwindow> m_windowList     = new ArrayList<viwindow>();
        private handler             m_windowHandler  = null;

        public void BindHandler(handler h) 
        {
            m_windowHandler = h;
        }

        public void UnbindHandler()
        {
            m_windowHandler = null;
        }

        /**
         * Parses a full window description and builds it when the root element is window. Returns
         * null on a parse error, for any other root tag, or when the window's Attach fails. The
         * name argument is empty because viwindow.Attach takes the name from the element.
         */
        public viwindow Create(Context context, String xml)
        {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder        builder = factory.newDocumentBuilder();
                InputSource            source  = new InputSource(new StringReader(xml));
                Document               doc     = builder.parse(source);

                NodeList nodes  = doc.getChildNodes();
                for (int ii = 0; ii < nodes.getLength(); ++ii) {
                    Node node = nodes.item(ii);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("window")) {
                        return (viwindow)CreateControl(context, "", (Element)node);
                    }
                }
            } catch (org.xml.sax.SAXException e) {
                jnilog.Error(e.getMessage());
            } catch (java.io.IOException e) {
                jnilog.Error(e.getMessage());
            } catch(ParserConfigurationException e ){
                e.printStackTrace();
                jnilog.Error(e.getMessage());
            }

            return null;
        }

        /**
         * Linear lookup by each window's name attribute; returns the first match or null.
         */
        public viwindow Find(String name)
        {
            assert(m_windowHandler != null);
            for (int ii = 0; ii < m_windowList.size(); ++ii) {
                if (m_windowList.get(ii).GetName().equals(name))
                    return m_windowList.get(ii);
            }

            return null;
        }

        public void Remove(String name)
        {
            assert(m_windowHandler != null);
            for (int jj = 0; jj < m_windowList.size(); ++jj) {
                if (m_windowList.get(jj).GetName().equals(name)) {
                    jnilog.Debug("[" + name + "] The window " + jj + " has been removed ");
                    m_windowList.remove(jj);
                    break;
                }
            }
        }

        /**
         * Shows a window by name, building it from xml only the first time. If a window with that
         * name is already listed, xml is ignored and the same instance is shown again. The name
         * argument must equal the name attribute inside xml; otherwise each call builds and lists
         * a new window.
         */
        public void Show(String name, String xml)
        {
            assert(m_windowHandler != null);
            viwindow window = Find(name);
            if (window == null) {
                window = Create(jniapp.GetContext(), xml);
                if (window == null) {
                  jnilog.Error("Unable to create window ...");
                  return;
                }

                if (!m_windowHandler.Create(window)) {
                    jnilog.Error("Unable to create window ...");
                    return;
                }
                m_windowList.add(window);
            }
            m_windowHandler.Show(window);
        }

        public void Hide(String name)
        {
            assert(m_windowHandler != null);
            viwindow window = Find(name);
            if (window != null)
                m_windowHandler.Hide(window);
        }

        /**
         * Calls the handler first and then drops the window from the list.
         */
        public void Close(String name)
        {
            assert(m_windowHandler != null);
            viwindow window = Find(name);
            if (window != null) {
                m_windowHandler.Close(window);
                Remove(name);
            }
        }

        /**
         * Closes in list order and clears only afterwards, so the list does not change while the
         * loop reads it.
         */
        public void CloseAll()
        {
            assert(m_windowHandler != null);
            for (int ii = 0; ii < m_windowList.size(); ++ii) {
                m_windowHandler.Close(m_windowList.get(ii));
            }
            m_windowList.clear();
        }

        /**
         * Called by vibutton's touch listener with the control's name, which is its window's name.
         */
        public void OnTouchesMoved(String name, View view, MotionEvent event)
        {
            assert(m_windowHandler != null);
            viwindow window = Find(name);
            if (window != null)
                m_windowHandler.OnTouchesMoved(window, view, event);
        }

        public void OnSendMessage(viwindow window, String message)
        {
            assert(m_windowHandler != null);

            m_windowHandler.OnSendMessage(window, message);
        }

        /**
         * Delivers a command to the control with the given id inside the named window. The visitor
         * stops at the first control, in pre-order, whose id matches, so a later control with the
         * same id gets nothing. An unknown window or id does nothing.
         */
        public void PostEvent(String name, String id, String eventType, String eventValue)
        {
            viwindow window = Find(name);
            if (window != null)
                window.Visit(new vidispevent(id, eventType, eventValue));
        }

        /**
         * Visitor that carries one command; an inner class, so each instance belongs to the
         * manager that created it.
         */
        public class vidispevent implements vivisitor
        {
            String m_id; 
            String m_eventType; 
            String m_eventValue; 

            public vidispevent(String id, String eventType, String eventValue)
            {
                m_id         = id;
                m_eventType  = eventType;
                m_eventValue = eventValue;
            }

            /**
             * Returning false on a match ends the walk at the first control with this id;
             * returning true keeps searching.
             */
            public boolean OnVisit(viview item)
            {
                if (item.GetId().equals(m_id)) {
                    item.ProcessEvent(m_eventType, m_eventValue);
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Plain View used as a separator; its thickness comes from width and height.
     */
    public static class vidivider extends vicontrol 
    {
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            return super.Attach(context, name, node, false) && 
                          (!bInitComponent || Init(context, new View(context)));
        }

        boolean Init(Context context, View view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                // The default grey applies only when neither background_colour nor
                // background_image was given.
                if (m_backgroundType == TYPE_DEFAULT) {
                    view.setBackgroundColor(Color.parseColor("#e4e4e4"));
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }
    }

    /**
     * Text label. Its settings (label, text_size, single_line, colour) are also the base for
     * buttons, text fields, and check and radio buttons.
     */
    public static class vitextview extends vicontrol 
    {
        protected String m_label;
        /**
         * Text size in dip: 14 when the attribute is missing or not numeric.
         */
        protected int    m_textSize;
        protected boolean m_singleLine;

        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                if (!super.Attach(context, name, node, false))
                    break;

                m_label = node.getAttribute("label");

                String text = node.getAttribute("text_size");
                if (text.equals(""))
                    m_textSize = 14; 
                else
                    m_textSize = jniutil.ValueOf(text,14); 

                text = node.getAttribute("single_line");
                if (text.equals("true"))
                    m_singleLine = true;
                else
                    m_singleLine = false;

                if (bInitComponent && !Init(context, new TextView(context)))
                    break;

                bResult = true;
            } while(false);

            return bResult;
        }

        /**
         * Subclasses run this first and may then override parts, as vibutton does for the text
         * colour.
         */
        boolean Init(Context context, TextView view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                view.setText(m_label);
                // COMPLEX_UNIT_DIP scales the size with screen density and not with the user's
                // font scale setting.
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_textSize);

                if (m_gravity == 0)
                    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                else
                    view.setGravity(m_gravity);

                if (m_foregroundType == TYPE_DEFAULT)
                    view.setTextColor(jnivinativecontrol.COLOR_BLACK);
                else if (m_foregroundType == TYPE_COLOUR)
                    view.setTextColor(m_foregroundColour);

                if (m_singleLine)
                    view.setSingleLine();

                // Only the text-based controls apply enable="false"; viview parses it but does not
                // apply it.
                if (!m_enable)
                    view.setEnabled(false);

                // Text that overflows is cut at the end with an ellipsis.
                view.setEllipsize(TextUtils.TruncateAt.END);

                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }

        /**
         * Text commands. If the view is not a TextView, the command goes to the base handler
         * instead.
         */
        public void ProcessEvent(String eventType, String eventValue)
        {
            do {
                if (!(GetView() instanceof TextView)) {
                    jnilog.Error("This is not a textview");
                    super.ProcessEvent(eventType, eventValue);
                    break;
                }

                TextView view = (TextView)GetView();

                if (eventType.equals("set_label")) {
                    view.setText(eventValue);
                } else if (eventType.equals("set_foreground_colour")) {
                    if (!eventValue.equals(""))
                        view.setTextColor(Color.parseColor("#" + eventValue));
                } else if (eventType.equals("set_width")) {
                    // Same size rules as Attach: "" or MATCH_PARENT, WRAP_CONTENT, or a number
                    // with MATCH_PARENT as the fallback. The existing LayoutParams are changed in
                    // place, and requestLayout makes the parent measure again.
                    int value = 0;
                    if (eventValue.equals("MATCH_PARENT") || eventValue.equals("")) {
                        value = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (eventValue.equals("WRAP_CONTENT")) {
                        value = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else 
                        value = jniutil.ValueOf(eventValue,ViewGroup.LayoutParams.MATCH_PARENT);

                    view.getLayoutParams().width = value;
                    view.requestLayout();
                } else if (eventType.equals("set_height")) {
                    int value = 0;
                    if (eventValue.equals("MATCH_PARENT") || eventValue.equals("")) {
                        value = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (eventValue.equals("WRAP_CONTENT")) {
                        value = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else
                        value = jniutil.ValueOf(eventValue,ViewGroup.LayoutParams.MATCH_PARENT);

                    view.getLayoutParams().height = value;
                    view.requestLayout();
                } else if (eventType.equals("set_single_line")) {
                    view.setSingleLine(eventValue.equals("true"));
                } else if (eventType.equals("set_text_size")) {
                    // The fallback here is 16 dip, unlike the 14 used when the attribute is
                    // missing at Attach.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,jniutil.ValueOf(eventValue,16));
                } else if (eventType.equals("append")) {
                    // append adds to the current text, while clear empties it.
                    view.append(eventValue);
                } else if (eventType.equals("clear")) {
                    view.setText("");
                } else
                    super.ProcessEvent(eventType, eventValue);
            } while (false);
        }
    }

    /**
     * Editable text field built on jniedittext, which adds a hint, password input and an onchange
     * event.
     */
    public static class vitextctrl extends vitextview 
    {
        protected String m_hint      = "";
        protected String m_inputType = "";
        protected boolean m_onchange = false;

        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                if (!super.Attach(context, name, node, false))
                    break;

                m_hint      = node.getAttribute("hint");
                m_inputType = node.getAttribute("input_type");

                String text = node.getAttribute("onchange"); 
                if (text.equals("on"))
                    m_onchange = true;
                else
                    m_onchange = false;

                if (bInitComponent && !Init(context, new jniedittext(context)))
                    break;

                bResult = true;
            } while(false);

            return bResult;
        }

        boolean Init(Context context, jniedittext view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                // The password variation is OR-ed into the view's current input type, keeping the
                // existing bits.
                int type = view.getInputType();
                if (m_inputType.equals("password"))
                    view.setInputType(type | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                if (!m_hint.equals(""))
                    view.setHint(m_hint);

                // Sends the whole current text after every change, so typing "ab" sends onchange
                // with "a" and then "ab".
                if (m_onchange) {
                    class onTextChangeListner implements TextWatcher {
                        jniedittext m_view = null;
                        onTextChangeListner(jniedittext view) {
                            m_view = view;
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            DispatchEvent("onchange", m_view.getText().toString()); 
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    }

                    view.addTextChangedListener(new onTextChangeListner(view));
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }

        public void ProcessEvent(String eventType, String eventValue)
        {
            do {
                if (!(GetView() instanceof jniedittext)) {
                    jnilog.Error("This is not a jniedittext");
                    super.ProcessEvent(eventType, eventValue);
                    break;
                }

                jniedittext view = (jniedittext)GetView();

                // set_input_type acts only on "password"; other values leave the input type
                // unchanged.
                if (eventType.equals("set_input_type")) {
                    int type = view.getInputType();
                    if (eventValue.equals("password"))
                        view.setInputType(type | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else
                    super.ProcessEvent(eventType, eventValue);
            } while (false);
        }
    }

    /**
     * Button with a default blue look and a pressed colour that it swaps on touch; its text comes
     * from the label attribute read by vitextview.
     */
    public static class vibutton extends vitextview 
    {
        /**
         * Drawables for the default look. They are null when a background was given in XML or
         * changed by a command, and then the touch listener stops repainting.
         */
        protected ColorDrawable m_normalBackground      = null;
        protected ColorDrawable m_selectionBackground   = null;

        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            return super.Attach(context, name, node, false) && 
                          (!bInitComponent || Init(context, new Button(context)));
        }

        boolean Init(Context context, Button view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                // Runs after vitextview.Init has set black, so buttons without a foreground colour
                // end up with white text.
                if (m_foregroundType == TYPE_DEFAULT) {
                    view.setTextColor(jnivinativecontrol.COLOR_WHITE);
                }

                if (m_backgroundType == TYPE_DEFAULT) {
                    m_normalBackground    = new ColorDrawable(Color.parseColor("#00aadd"));  
                    m_selectionBackground = new ColorDrawable(Color.parseColor("#47c6ed"));

                    int version = android.os.Build.VERSION.SDK_INT;
                    if (version < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackgroundDrawable(m_normalBackground);
                    } else {
                        view.setBackground(m_normalBackground);
                    }
                }

                // Installed only when ontouch is off, because a View keeps a single
                // OnTouchListener and this one would replace the one viview.Init attached.
                if (!m_ontouch) 
                    view.setOnTouchListener(
                     new View.OnTouchListener(){
                       @Override
                       public boolean onTouch(View view, MotionEvent event)
                       {
                            int version = android.os.Build.VERSION.SDK_INT;

                            // DOWN shows the pressed colour, UP and CANCEL restore the normal one,
                            // and MOVE changes nothing.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (m_selectionBackground != null)
                                    if (version < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        view.setBackgroundDrawable(m_selectionBackground);
                                    } else {
                                        view.setBackground(m_selectionBackground);
                                    }
                            }
                            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            }
                            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (m_normalBackground != null)
                                    if (version < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        view.setBackgroundDrawable(m_normalBackground);
                                    } else {
                                        view.setBackground(m_normalBackground);
                                    }
                            }
                            else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (m_normalBackground != null)
                                    if (version < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        view.setBackgroundDrawable(m_normalBackground);
                                    } else {
                                        view.setBackground(m_normalBackground);
                                    }
                            }

                            // Every touch action, not only moves, is reported to the window
                            // manager with the window name.
                            viwindowmanager.SharedInstance().OnTouchesMoved(GetName(), view, event);

                            // Returning false keeps the event unconsumed, so the button's own
                            // press handling and any click listener still run.
                            return false;
                       }
                    });
                   
                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }

        public void ProcessEvent(String eventType, String eventValue)
        {
            do {
                if (!(GetView() instanceof Button)) {
                    jnilog.Error("This is not a Button");
                    super.ProcessEvent(eventType, eventValue);
                    break;
                }

                // Dropping the default drawables keeps the touch listener from painting over a
                // background set by a command.
                if (eventType.equals("set_background_colour") ||eventType.equals("set_background_image")) {
                    m_normalBackground    = null;
                    m_selectionBackground = null;
                }

                super.ProcessEvent(eventType, eventValue);
            } while (false);
        }
    }

    /**
     * Image holder: its picture comes only from background_image, applied in viview.Init.
     */
    public static class viimageview extends vicontrol
    {
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            return super.Attach(context, name, node, false) && 
                          (!bInitComponent || Init(context, new ImageView(context)));
        }

        boolean Init(Context context, ImageView view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }
    }

    /**
     * Shared base for check boxes and radio buttons. It reads checked and oncheck, and sends the
     * check state as an event.
     */
    public static class vicompoundutton extends vitextview
    {
        protected boolean m_oncheck  = false;
        /**
         * Initial state from checked="true". It is not updated when the user toggles the view, so
         * IsChecked reports the value from the XML.
         */
        protected boolean m_checked  = false;

        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean result = false;

            do {
                if (!super.Attach(context, name, node, false)) {
                    break;
                }

                String checked = node.getAttribute("checked");
                if (checked.equals("true"))
                    m_checked = true;
                else
                    m_checked = false;

                String oncheck = node.getAttribute("oncheck");
                m_oncheck = oncheck.equals("on");

                result = true;
            } while(false);

            return result;
        }

        public boolean IsChecked()
        {
            return m_checked;
        }

        boolean Init(Context context, CompoundButton view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                // Sends oncheck with "true" or "false" on each change, including changes made by
                // set_check or by subclass Init.
                if (m_oncheck) {
                    view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            DispatchEvent("oncheck", (isChecked) ? "true" : "false"); 
			}
                    });
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        public void ProcessEvent(String eventType, String eventValue)
        {
            do {
                if (!(GetView() instanceof CompoundButton)) {
                    jnilog.Error("This is not a CompoundButton");
                    super.ProcessEvent(eventType, eventValue);
                    break;
                }

                CompoundButton view = (CompoundButton)GetView();

                // Any value other than "true" unchecks.
                if (eventType.equals("set_check")) {
                    if (eventValue.equals("true"))
                        view.setChecked(true);
                    else
                        view.setChecked(false);
                } else
                    super.ProcessEvent(eventType, eventValue);
            } while (false);
        }
    }

    public static class vicheckbutton extends vicompoundutton 
    {
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            return super.Attach(context, name, node, false) && 
                          (!bInitComponent || Init(context, new CheckBox(context)));
        }

        boolean Init(Context context, CheckBox view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                // Applied after vicompoundutton.Init attached the listener, so with oncheck on, an
                // initially checked box sends oncheck "true" while it is being created.
                if (m_checked)
                    view.setChecked(true);

                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }
   }

    /**
     * Radio button; the enclosing viradiogroup applies its checked state.
     */
    public static class viradiobutton extends vicompoundutton
    {
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            return super.Attach(context, name, node, false) && 
                          (!bInitComponent || Init(context, new RadioButton(context)));
        }

        boolean Init(Context context, RadioButton view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }
    }

    /**
     * Radio group built as a vilinearlayout over a RadioGroup view, so it shares the orientation
     * and gravity handling.
     */
    public static class viradiogroup extends vilinearlayout
    {
        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            return super.Attach(context, name, node, false) && 
                          (!bInitComponent || Init(context, new RadioGroup(context)));
        }

        boolean Init(Context context, RadioGroup group)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, group))
                    break;

                // The cast requires every child to be a viradiobutton; any other child type throws
                // ClassCastException here.
                for (int ii = 0; ii < m_controls.size(); ++ii) {
                    viradiobutton radio = (viradiobutton)m_controls.get(ii);
                    if (radio.IsChecked())
                        group.check(radio.GetView().getId());
                }

                bResult = true;
            } while(false);

            return bResult;
        }
    }

    /**
     * Drop-down list whose entries are the label attributes of its child elements; commands can
     * change the selection and the list.
     */
    public static class vicombobox extends vicontrol 
    {
        protected boolean m_onselect = false;
        /**
         * Initial index from selection; -1 means none was set, and Init then leaves the spinner's
         * own default.
         */
        protected int     m_selection = -1;
        /**
         * List handed to the ArrayAdapter; commands edit it and then notify the adapter.
         */
        protected ArrayList<String> m_items = new ArrayList<String>();

        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                if (!super.Attach(context, name, node, false))
                    break;

                String text = node.getAttribute("onselect"); 
                m_onselect = text.equals("on");

                text = node.getAttribute("selection");
                if (text.equals(""))
                   m_selection = -1;
                else
                   m_selection = jniutil.ValueOf(text,-1);

                NodeList nodes = node.getChildNodes();
                for (int ii = 0; ii < nodes.getLength(); ++ii) {
                    Node item = nodes.item(ii);
                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        text = ((Element)item).getAttribute("label");
                        m_items.add(text);
                    }
                }

                if (bInitComponent) {
                    // MODE_DROPDOWN shows the choices as a drop-down and not as a dialog. The
                    // spinner's background drawable is tinted black through a SRC_ATOP colour
                    // filter.
                    Spinner  spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
                    spinner.getBackground().setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
                    if (!Init(context, spinner))
                        break;
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        boolean Init(Context context, Spinner view)
        {
            jnilog.Current();
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                // getView styles the item shown in the closed spinner: 14 dip text, the foreground
                // colour or black, and the background colour if one was given. Drop-down rows keep
                // the adapter's default look.
                view.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, m_items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        if (view instanceof TextView) {
                            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            if (m_foregroundType == TYPE_DEFAULT) {
                                ((TextView)view).setTextColor(jnivinativecontrol.COLOR_BLACK);
                            } else if (m_foregroundType == TYPE_COLOUR)
                                ((TextView)view).setTextColor(m_foregroundColour);

                            if (m_backgroundType == TYPE_COLOUR)
                                ((TextView)view).setBackgroundColor(m_backgroundColour);
                        }

                        return view;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);

                        if (view instanceof TextView) {
                        }

                        return view;
                    }
                });

                // The index is not range-checked here, unlike in set_selection.
                if (m_selection != -1)
                    view.setSelection(m_selection);

                if (m_onselect) {
                    view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Sends the zero-based position as text, so "2" means the third
                                // item.
                                DispatchEvent("onselect", String.valueOf(pos)); 
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0){
                        }
                    });
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this);
        }

        /**
         * Unchecked cast that relies on Init installing an ArrayAdapter of String.
         */
        ArrayAdapter<String> getAdapter(Spinner spinner)
        {
            return (ArrayAdapter<String>)spinner.getAdapter();
        }

        public void ProcessEvent(String eventType, String eventValue)
        {
            jnilog.Current();
            do {
                if (!(GetView() instanceof Spinner)) {
                    jnilog.Error("This is not a spinner");
                    super.ProcessEvent(eventType, eventValue);
                    break;
                }

                Spinner view = (Spinner)GetView();

                // Out-of-range values and non-numeric ones, which fall back to -1, are ignored.
                if (eventType.equals("set_selection")) {
                    int selection = jniutil.ValueOf(eventValue,-1);
                    if (selection >= 0 && selection < view.getCount())
                        view.setSelection(selection);
                } else if (eventType.equals("add")) {
                    ArrayAdapter<String> adapter = getAdapter(view);
                    m_items.add(eventValue);
                    adapter.notifyDataSetChanged();
                } else if (eventType.equals("delete")) {
                    ArrayAdapter<String> adapter = getAdapter(view);
                    int position = jniutil.ValueOf(eventValue,-1);
                    // A position from 0 to count-1 removes that entry, so "1" on [a, b, c] leaves
                    // [a, c].
                    if (position >= 0 && position < view.getCount()) {
                        m_items.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                } else if (eventType.equals("clear")) {
                    ArrayAdapter<String> adapter = getAdapter(view);
                    m_items.clear();
                    adapter.notifyDataSetChanged();
                } else
                    super.ProcessEvent(eventType, eventValue);
            } while (false);
        }
    }

    /**
     * Scrolling wrapper around exactly one child control, horizontal or vertical.
     */
    public static class viscrollview extends vicontrol
    {
        protected vicontrol m_control = null; 
        protected int       m_orientation;

        boolean Attach(Context context, String name, Element node, boolean bInitComponent)
        {
            boolean bResult = false;

            do {
                if (!super.Attach(context, name, node, false))
                    break;

                String orientation = node.getAttribute("orientation");
                if (orientation.equals("horizontal"))
                    m_orientation = LinearLayout.HORIZONTAL;
                else
                    m_orientation = LinearLayout.VERTICAL;

                // The first element child that builds becomes the content. Children that fail
                // before it are skipped, and those after it are ignored.
                NodeList nodes = node.getChildNodes();
                for (int ii = 0; ii < nodes.getLength(); ++ii) {
                    Node item = nodes.item(ii);

                    if (item.getNodeType() == Node.ELEMENT_NODE) {
                        vicontrol control = CreateControl(context, name, (Element)item);
                        if (control != null) {
                            m_control = control;
                            break;
                        }
                    }
                }

                if (m_control == null) {
                    jnilog.Error("scrollview has no sub-control");
                    break;
                }

                m_control.SetParent(this);

                if (bInitComponent) {
                    // Both scroll view classes extend FrameLayout, so one Init signature covers
                    // the two orientations.
                    FrameLayout scrollView = (m_orientation == LinearLayout.HORIZONTAL) ? 
                                              new HorizontalScrollView(context) : new ScrollView(context);
                    if (!Init(context, scrollView))
                        break;
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        boolean Init(Context context, FrameLayout view)
        {
            boolean bResult = false;

            do {
                if (!super.Init(context, view))
                    break;

                if (view instanceof HorizontalScrollView) {
                    HorizontalScrollView scrollView = (HorizontalScrollView)view;
                    // Scrollbars stay visible instead of fading out.
                    scrollView.setScrollbarFadingEnabled(false);

                    if (m_control != null)
                        scrollView.addView(m_control.GetView());

                } else if (view instanceof ScrollView) {
                    ScrollView scrollView = (ScrollView)view;
                    scrollView.setScrollbarFadingEnabled(false);

                    if (m_control != null)
                        scrollView.addView(m_control.GetView());
                }

                bResult = true;
            } while(false);

            return bResult;
        }

        /**
         * Visits itself and then its content; && skips the content once the visitor returns false.
         */
        @Override
        public boolean Visit(vivisitor visitor)
        {
            return visitor.OnVisit(this) && m_control.Visit(visitor);
        }
    }

    // Window flags returned by viwindow.GetFlag()
    public static int ACTIONBAR_ENABLE = 0x0001;
    /**
     * Separate bits, so the two flags can be combined: with both set, the value is 0x0003.
     */
    public static int MOVABLE_ENABLE   = 0x0002;
};
