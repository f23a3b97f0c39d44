/*
 * Drives an on-screen keyboard built from fixed buttons in the activity layout, typing into one
 * EditText, plus an optional strip for cycling through predefined messages. init reads the key
 * lists for the current locale from an XML resource, then loadKeyboardState builds a 3x5 button
 * grid. The top two rows of the grid show a ten-key page of the current list, and the bottom row
 * holds next-page, mode switch, space, done and delete. Clicks go to inner KeyboardButton
 * handlers, which edit the text at the cursor or move the page offsets kept on the outer object.
 * Mode, page offsets, disabled modes and message index round-trip through a Bundle, and init must
 * run before any setter that touches the grid.
 */
package me.fenvoza.simplephone.generic;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;

import si.torvenia.library.mobilisuperlibrary.R;

public class SimplePhoneKeyboard {
  /**
   * Label of the mode switch button at keyboard[2][1]; setModeSwitchingEnabled(true) puts it back
   * after the button was blanked.
   */
  private static final String LABEL_NUM_SYM = "?12";
  /**
   * Held weakly so the keyboard does not keep the activity alive; methods that use it first check
   * that get() returned non-null.
   */
  private WeakReference<SimplePhoneActivity> activityRef;
  private int textFieldId;
  private static final int MODE_COUNT = 2;
  /**
   * Index 0 is LETTERS and index 1 is NUM_SYMBOLS; a true entry makes switchMode fall back to
   * getNextEnabledMode instead of entering that mode.
   */
  private boolean[] disabledModes;
  /**
   * Setting from setDeleteExitEnabled; delSetToClose below is the delete button's current state,
   * where true means it is drawn red with a back icon and its click finishes the activity.
   */
  private boolean delCloseOnEmptyTextField = false;
  private boolean delSetToClose = false;
  private MyTextWatcher myTextWatcher;
  private boolean switchingEnabled = true;
  private boolean nextSetEnabled = true;
  private SharedPreferences defaultPreferences;
  /**
   * Index in letterList (and kbSymbolsStart in symbolList) of the first key on the current page;
   * it is only reset to 0 or raised by 10, so it stays a multiple of 10 unless a bundle restores
   * another value.
   */
  private int kbLettersStart = 0;
  private int kbSymbolsStart = 0;
  private boolean predefMsgLayoutEnabled = false;
  /**
   * Can go out of range from the back/next buttons; refreshPredefMsgs wraps it back into the list.
   */
  private int predefMsgListIndex = 0;
  /**
   * Applied in dip units by KeyboardButton.setButtonLabel.
   */
  private float textSize = 30;
  private Button btnPredefMsgText;
  private Button btnPredefMsgBack;
  private Button btnPredefMsgNext;
  private LinearLayout llPredefMsgLayout;
  private OnDoneClickedListener doneClickedListener = null;
  private OnLetterChangeClickedListener letterChangeListener = null;
  /**
   * Loaded from the "show_help" preference in initKeyboard and passed to every long-click help
   * listener.
   */
  private boolean showHelp = true;

  /**
   * Only stores state; no view is looked up until init runs.
   */
  public SimplePhoneKeyboard(SimplePhoneActivity spActivity, int textFieldId) {
    this.textFieldId = textFieldId;
    this.disabledModes = new boolean[MODE_COUNT];
    myTextWatcher = new MyTextWatcher();
    this.activityRef = new WeakReference<SimplePhoneActivity>(spActivity);

  }

  /**
   * Relabels every grid button, so init must already have built the grid; the image buttons'
   * override of setButtonLabel ignores the size.
   */
  public void setKeyTextSize(float textSize) {
    this.textSize = textSize;
    for (int i = 0; i < keyboard.length; i++) {
      for (int j = 0; j < keyboard[i].length; j++) {
        keyboard[i][j].setButtonLabel();
      }
    }
  }

  public void setOnDoneClickedListener(OnDoneClickedListener listener) {
    this.doneClickedListener = listener;
  }

  public void setOnLetterChangeClickedListener(OnLetterChangeClickedListener listener) {
    this.letterChangeListener = listener;
  }

  @SuppressLint("NewApi")
  public void init() {
    // Without a live activity nothing is set up and the keyboard stays without views.
    SimplePhoneActivity activity = activityRef.get();
    if (activity != null) {


      // The message list and strip buttons are bound before refreshPredefMsgs, which reads them;
      // while the chooser is disabled (the default) the refresh only hides the strip.
      predefMsgList = SimpleUtil.getPredefinedMessages(activity, false);
      llPredefMsgLayout = (LinearLayout) activity.findViewById(R.id.ll_sms_predef_message_root);
      btnPredefMsgBack = (Button) activity.findViewById(R.id.btn_sms_predef_message_back);
      btnPredefMsgBack.setText("<");
      btnPredefMsgNext = (Button) activity.findViewById(R.id.btn_sms_predef_message_next);
      btnPredefMsgNext.setText(">");
      btnPredefMsgText = (Button) activity.findViewById(R.id.btn_sms_predef_message);
      btnPredefMsgText.setSelected(true);
      btnPredefMsgBack.setOnClickListener(new PredefMsgClickListener(this, 0));
      btnPredefMsgNext.setOnClickListener(new PredefMsgClickListener(this, 1));
      btnPredefMsgText.setOnClickListener(new PredefMsgClickListener(this, 2));
      refreshPredefMsgs(predefMsgListIndex);

      textField = (EditText) activity.findViewById(textFieldId);

      // The field cannot take focus, so its text changes only through this keyboard's handlers.
      textField.setFocusable(false);
      textField.setFocusableInTouchMode(false);

      textField.addTextChangedListener(myTextWatcher);

      if (delCloseOnEmptyTextField) {
        setDelButtonFunctionality(textField.getText().toString().length());
        // preveri ce je polje prazno---
      }
      // From Honeycomb on, a text input type plus selectable text keep a cursor and selection,
      // which addSymbol and deleteSymbol read through getSelectionStart.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        textField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        textField.setTextIsSelectable(true);
      }

      // Both lists must exist before loadKeyboardState, because initKeyboard fills the key rows
      // from one of them.
      letterList = getKeyboardList(KeyboardMode.LETTERS);
      symbolList = getKeyboardList(KeyboardMode.NUM_SYMBOLS);



      // A null bundle starts on the first page of letters.
      loadKeyboardState(null);
    }
  }

  /**
   * Detaches the watcher from the old field before init attaches it to the new one; init also
   * reloads the lists and resets mode and pages.
   */
  public void setTextId(int textFieldId) {
    textField.removeTextChangedListener(myTextWatcher);
    this.textFieldId = textFieldId;
    init();
  }

  public void clear() {
    if (textField != null)
      textField.setText(null);
  }


  /**
   * Prefers LETTERS, then NUM_SYMBOLS, and keeps the current mode when both are disabled.
   */
  private KeyboardMode getNextEnabledMode() {
    KeyboardMode mode;
    if (!disabledModes[0]) {
      mode = KeyboardMode.LETTERS;
      Log.v("SimplePhone", "Switched to LETTERS!");
    } else if (!disabledModes[1]) {
      mode = KeyboardMode.NUM_SYMBOLS;
      Log.v("SimplePhone", "Switched to SYMBOLS!");
    } else {
      mode = keyboardMode;
    }
    return mode;
  }

  /**
   * Restores what saveKeyboardState wrote: the mode is stored as 0 for LETTERS or 1 for
   * NUM_SYMBOLS, and -1 marks an absent key.
   */
  public void loadKeyboardState(Bundle savedInstanceData) {
    if (savedInstanceData != null) {
      if (savedInstanceData.getInt("SimplePhoneKeyboard.keyboardMode", -1) != -1) {
        // Any stored value other than 0 or 1 leaves keyboardMode unchanged.
        switch (savedInstanceData.getInt("SimplePhoneKeyboard.keyboardMode", -1)) {
          case 0:
            keyboardMode = KeyboardMode.LETTERS;
            break;
          case 1:
            keyboardMode = KeyboardMode.NUM_SYMBOLS;
            break;
        }
      } else {
        keyboardMode = KeyboardMode.LETTERS;
      }

      if (savedInstanceData.getInt("SimplePhoneKeyboard.kbLettersStart", -1) != -1) {
        kbLettersStart = savedInstanceData.getInt("SimplePhoneKeyboard.kbLettersStart");
      } else
        kbLettersStart = 0;

      if (savedInstanceData.getInt("SimplePhoneKeyboard.kbSymbolsStart", -1) != -1) {
        kbSymbolsStart = savedInstanceData.getInt("SimplePhoneKeyboard.kbSymbolsStart");
      } else
        kbSymbolsStart = 0;
      // Modes missing from the bundle come back enabled.
      for (int i = 0; i < disabledModes.length; i++) {
        disabledModes[i] = savedInstanceData.getBoolean("SimplePhoneKeyboard.disabledModes_" + i, false);
      }
      predefMsgListIndex = savedInstanceData.getInt("SimplePhoneKeyboard.predefMsgListIndex", 0);
      // The restored index may be past the end of the current list; refreshPredefMsgs wraps it.
      refreshPredefMsgs(predefMsgListIndex);
    } else {
      // Without a bundle, disabledModes and the message index keep their current values.
      keyboardMode = KeyboardMode.LETTERS;
      kbLettersStart = 0;
      kbSymbolsStart = 0;
    }
    // Rebuilds the whole grid on every call, including the listeners and the key page for the
    // restored mode.
    initKeyboard();
  }

  /**
   * Keys mirror loadKeyboardState, so the two must change together.
   */
  public Bundle saveKeyboardState(Bundle bundle) {
    bundle.putInt("SimplePhoneKeyboard.kbSymbolsStart", kbSymbolsStart);
    bundle.putInt("SimplePhoneKeyboard.kbLettersStart", kbLettersStart);
    switch (keyboardMode) {
      case LETTERS:
        bundle.putInt("SimplePhoneKeyboard.keyboardMode", 0);
        break;
      case NUM_SYMBOLS:
        bundle.putInt("SimplePhoneKeyboard.keyboardMode", 1);
        break;
    }
    for (int i = 0; i < disabledModes.length; i++) {

      bundle.putBoolean("SimplePhoneKeyboard.disabledModes_" + i, disabledModes[i]);
    }
    bundle.putInt("SimplePhoneKeyboard.predefMsgListIndex", predefMsgListIndex);
    return bundle;
  }

  // ---|
  // KEYBOARD IMPLEMENTATION |
  // ---|

  public enum KeyType {
    /**
     * KEY types a list entry; the others are the fixed bottom-row functions dispatched in the
     * click handlers.
     */
    KEY, NEXT_LETTERS, NEXT_NUMSYMS, SPACE, DONE, DEL
  };

  public KeyboardButton[][] getKeyboardArray() {
    return keyboard;
  }

  /**
   * Does not consult disabledModes; it shows the saved page of the requested mode.
   */
  public void setKeyboardMode(KeyboardMode mode) {
    keyboardMode = mode;
    switch (keyboardMode) {
      case LETTERS:
        fillKeyboardKeys(letterList, kbLettersStart);
        break;
      case NUM_SYMBOLS:
        fillKeyboardKeys(symbolList, kbSymbolsStart);
        break;
    }
  }

  /**
   * Only sets the flag; the visible mode changes no earlier than the next switchMode.
   */
  public void disableKeyboardMode(KeyboardMode mode) {
    switch (mode) {
      case LETTERS:
        disabledModes[0] = true;
        break;
      case NUM_SYMBOLS:
        disabledModes[1] = true;
        break;
    }
  }

  public void enableKeyboardMode(KeyboardMode mode) {
    switch (mode) {
      case LETTERS:
        disabledModes[0] = false;
        break;
      case NUM_SYMBOLS:
        disabledModes[1] = false;
        break;
    }
  }

  public enum KeyboardMode {
    LETTERS, NUM_SYMBOLS
  };

  /**
   * Disabled, the switch button stays in place but becomes a blank, unclickable placeholder; the
   * flag also stops switchMode and the text size update in setButtonLabel.
   */
  public void setModeSwitchingEnabled(boolean enabled) {
    this.switchingEnabled = enabled;
    final SimplePhoneActivity activity = activityRef.get();
    if (activity != null) {
      if (enabled) {
        keyboard[2][1].buttonView.setClickable(true);
        keyboard[2][1].buttonView.setFocusable(true);
        keyboard[2][1].buttonView.setText(LABEL_NUM_SYM);
        keyboard[2][1].buttonView.setBackgroundDrawable(activity.getResources().getDrawable(
            SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
      } else {
        keyboard[2][1].buttonView.setClickable(false);
        keyboard[2][1].buttonView.setFocusable(false);
        keyboard[2][1].buttonView.setText("");
        keyboard[2][1].buttonView.setBackgroundDrawable(activity.getResources().getDrawable(
            SetTheme.getAttributeID(activity.getTheme(), R.attr.btnplaceholder)));

      }
    }
  }

  /**
   * Reads the keys for the given mode from the keyboards XML, preferring the
   * current locale's keyboard over the default one.
   */
  private ArrayList<KeyboardKey> getKeyboardList(KeyboardMode keyboardMode) {
    ArrayList<KeyboardKey> returnValue = null;
    XmlResourceParser xrp = null;
    SimplePhoneActivity spa = activityRef.get();
    if (spa != null) {
      xrp = spa.getResources().getXml(R.xml.keyboards);

      KeyboardNode defNode = null;
      KeyboardNode curNode = null;
      KeyboardNode selNode = null;
      try {
        // Moves from the document start to the first event before the loop.
        xrp.next();

        int eventType = xrp.getEventType();
        // Flags for letters, numbers and symbols, set by their start tag and consumed by the next
        // TEXT event.
        boolean[] lastNode = new boolean[3];
        while (eventType != XmlResourceParser.END_DOCUMENT) {
          if (eventType == XmlResourceParser.START_TAG) {
            if (xrp.getName().equalsIgnoreCase("spkeyboard")) {
              // The first attribute of a spkeyboard element is taken as its locale, either
              // "_default" or a language code compared to the current locale's language.
              curNode = new KeyboardNode(xrp.getAttributeValue(0));
              if (curNode.locale.equalsIgnoreCase("_default")) {
                // The copy shares curNode's keys array, so text parsed later inside this element
                // is stored into defNode or selNode as well.
                defNode = new KeyboardNode(curNode);
              } else if (curNode.locale.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                selNode = new KeyboardNode(curNode);
              }
            } else if (xrp.getName().equalsIgnoreCase("letters")) {
              lastNode[0] = true;
            } else if (xrp.getName().equalsIgnoreCase("numbers")) {
              lastNode[1] = true;
            } else if (xrp.getName().equalsIgnoreCase("symbols")) {
              lastNode[2] = true;
            }
          } else if (eventType == XmlResourceParser.END_TAG) {

          } else if (eventType == XmlResourceParser.TEXT) {

            // Text goes to the slot whose flag is set, and every TEXT event clears all flags, so
            // each tag receives only the first text after it.
            for (int i = 0; i < lastNode.length; i++) {
              if (lastNode[i]) {
                if (curNode != null)
                  curNode.keys[i] = xrp.getText();
              }
              lastNode[i] = false;
            }
          }

          eventType = xrp.next();
        }
      } catch (Exception e) {
        // Parsing stops here and the lists are built from whatever was read up to that point.
        Log.e("SimplePhone", "getkeyboardlist error'd");
        e.printStackTrace();
      } finally {
        xrp.close();
      }
      // Each slot is chosen on its own: with a locale node that has only letters, letters come
      // from it while numbers and symbols come from "_default".
      switch (keyboardMode) {
        case LETTERS:
          if (selNode == null || selNode.keys[0] == null)
            returnValue = getListFromStringSrc(defNode.keys[0]);
          else
            returnValue = getListFromStringSrc(selNode.keys[0]);
          break;
        case NUM_SYMBOLS:
          if (selNode == null || selNode.keys[1] == null)
            returnValue = getListFromStringSrc(defNode.keys[1]);
          else
            returnValue = getListFromStringSrc(selNode.keys[1]);
          // Symbols are appended after numbers, so the NUM_SYMBOLS list pages through numbers
          // first and then symbols.
          if (selNode == null || selNode.keys[2] == null) {
            returnValue.addAll(getListFromStringSrc(defNode.keys[2]));
          } else {
            returnValue.addAll(getListFromStringSrc(selNode.keys[2]));
          }
          break;
      }

    }
    return returnValue;
  }

  /**
   * keys[0], keys[1] and keys[2] hold the raw letters, numbers and symbols text of one spkeyboard
   * element.
   */
  private class KeyboardNode {
    public KeyboardNode(String locale) {
      keys = new String[3];
      this.locale = locale;
    }

    public KeyboardNode(KeyboardNode cpy) {
      keys = new String[3];
      locale = cpy.locale;
      keys = cpy.keys;
    }

    public String[] keys;
    public String locale;

  }

  /**
   * Splits on single spaces and treats runs of spaces as one separator; a token may be several
   * characters long.
   */
  private ArrayList<KeyboardKey> getListFromStringSrc(String keySrc) {

    ArrayList<KeyboardKey> ret = new ArrayList<KeyboardKey>();
    boolean hasAddedKey = false;
    String addedData = "";
    // For "a b  cd " the tokens are a, b and cd, and an empty string yields an empty list.
    for (int i = 0; i < keySrc.length(); i++) {
      if (keySrc.charAt(i) == ' ') {
        if (hasAddedKey) {
          hasAddedKey = false;
          ret.add(new KeyboardKey(addedData));
          addedData = "";
        }
      } else {
        hasAddedKey = true;
        addedData += keySrc.charAt(i);
      }
    }
    // Adds the last token when the text does not end with a space.
    if (hasAddedKey) {
      hasAddedKey = false;
      ret.add(new KeyboardKey(addedData));
    }
    return ret;
  }

  /**
   * Creates new KeyboardButton wrappers each time, attaching fresh listeners to the existing
   * views.
   */
  private void initKeyboard() {
    SimplePhoneActivity activity = activityRef.get();
    if (activity != null) {
      defaultPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

      showHelp = defaultPreferences.getBoolean("show_help", true);
      // 2D keyboard array holds 15 buttons
      keyboard = new KeyboardButton[3][5];

      // Start with the key buttons, skip the last row
      for (int i = 0; i < keyboard.length - 1; i++) {
        for (int j = 0; j < keyboard[i].length; j++) {
          // The two key rows are found by the resource name btn_sms_keyboard_<row>_<col>, giving
          // ten key buttons.
          int resID = activityRef.get().getResources().getIdentifier("btn_sms_keyboard_" + i + "_" + j, "id", activityRef.get().getPackageName());
          keyboard[i][j] = new KeyboardButton((Button) activityRef.get().findViewById(resID), KeyType.KEY);
        }

      }

      // Set 'next button' (at keyboard[2][0])
      keyboard[2][0] = new KeyboardButton((Button) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_0), KeyType.NEXT_LETTERS);
      // give the next button a yellow background
      keyboard[2][0].buttonView.setSelected(true);
      keyboard[2][0].buttonView.setBackgroundDrawable(activityRef.get()
          .getResources()
          .getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnyellow)));
      // Long-press shows help text for the button only as the showHelp flag allows.
      keyboard[2][0].buttonView.setOnLongClickListener(SimpleUtil.setHelp(activityRef.get(), R.string.btn_help_sms_keyboard_next,
          showHelp));

      // Set 'numbers & symbols button / switch button' (at keyboard[2][1])
      keyboard[2][1] = new KeyboardButton((Button) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_1), KeyType.NEXT_NUMSYMS);
      // give the switch button a yellow background
      keyboard[2][1].buttonView.setBackgroundDrawable(activityRef.get()
          .getResources()
          .getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnyellow)));
      keyboard[2][1].buttonView.setOnLongClickListener(SimpleUtil.setHelp(activityRef.get(), R.string.btn_help_sms_keyboard_switch,
          showHelp));

      // Set 'space Button' (at keyboard[2][2])
      keyboard[2][2] = new KeyboardImageButton((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_2), KeyType.SPACE);
      ((KeyboardImageButton) keyboard[2][2]).buttonImage.setOnLongClickListener(SimpleUtil.setHelp(activityRef.get(),
          R.string.btn_help_sms_keyboard_space, showHelp));

      // Set 'done' (at keyboard[2][3])
      keyboard[2][3] = new KeyboardImageButton((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_3), KeyType.DONE);
      // Set 'delete' (at keyboard[2][4])
      keyboard[2][4] = new KeyboardImageButton((ImageButton) activityRef.get().findViewById(R.id.btn_sms_keyboard_2_4), KeyType.DEL);

      // Shows the saved page of whichever mode loadKeyboardState chose.
      switch (keyboardMode) {
        case LETTERS:
          fillKeyboardKeys(letterList, kbLettersStart);
          break;
        case NUM_SYMBOLS:
          fillKeyboardKeys(symbolList, kbSymbolsStart);
          break;
      }
    }
  }

  /**
   * Fills the two key rows with up to 10 keys from the list, starting at
   * keyboardArrayStart; unused buttons are hidden.
   */
  private void fillKeyboardKeys(ArrayList<KeyboardKey> letters, int keyboardArrayStart) {
    // set the letters
    int j = 0;
    // Ten slots fill row 0 and then row 1; with start 10, i = 15 gives j = 5, row 1 and column 15
    // % 5 = 0.
    for (int i = keyboardArrayStart; i < keyboardArrayStart + 10; i++) {
      int row = 0;
      if (j >= 5)
        row = 1;

      // Slots past the list end are hidden but keep their layout space, so a short last page does
      // not shift the other buttons.
      if (i >= letters.size()) {
        keyboard[row][i % 5].buttonView.setVisibility(View.INVISIBLE);
      } else {
        keyboard[row][i % 5].buttonView.setVisibility(View.VISIBLE);

        // The key is assigned before setButtonLabel, which reads it for the label.
        keyboard[row][i % 5].key = letters.get(i);
        keyboard[row][i % 5].setButtonLabel();
      }
      j++;
    }
  }

  /**
   * Enabled, the next button turns blue and its label previews the keys of the following page.
   */
  public void setNextButtonEnabled(boolean enabled) {
    nextSetEnabled = enabled;
    final SimplePhoneActivity activity = activityRef.get();
    if (activity != null) {
      if (enabled) {
        keyboard[2][0].buttonView.setClickable(true);
        keyboard[2][0].buttonView.setBackgroundDrawable(activity.getResources().getDrawable(
            SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
        ArrayList<KeyboardKey> keyList = null;
        int index = 0;
        switch (keyboardMode) {
          case LETTERS:
            keyList = letterList;
            index = kbLettersStart;
            break;
          case NUM_SYMBOLS:
            // In symbols mode the index is the letter list's size, so the preview falls back to
            // the first three letters, the page the next button returns to.
            keyList = letterList;
            index = letterList.size();
            break;
        }
        keyboard[2][0].buttonView.setText(getNextButtonText(keyList, index));
      } else {
        keyboard[2][0].buttonView.setClickable(false);
        keyboard[2][0].buttonView.setBackgroundDrawable(activity.getResources().getDrawable(
            SetTheme.getAttributeID(activity.getTheme(), R.attr.btnplaceholder)));
        keyboard[2][0].buttonView.setText("");

      }
    }
  }

  /**
   * Builds the next button's label from the three keys that open the page after index; it returns
   * null while the next button is disabled.
   */
  private String getNextButtonText(ArrayList<KeyboardKey> keyList, int index) {
    if (nextSetEnabled) {
      StringBuilder strBuilder = new StringBuilder();
      KeyboardKey kk;
      boolean exceptionThrown = false;
      for (int i = 0; i < 3; i++) {
        try {
          // With 26 letters and index 10 the preview is keys 20, 21 and 22; with index 20, key 30
          // is missing and the fallback is used.
          kk = keyList.get(index + 10 + i);
          strBuilder.append(kk.data);
        } catch (Exception e) {
          exceptionThrown = true;
          break;
        }
      }
      if (exceptionThrown) {
        // The fallback shows the first three keys, since the next click wraps back to the start of
        // the list.
        return keyList.get(0).data + keyList.get(1).data + keyList.get(2).data;
      } else
        return strBuilder.toString();
    } else
      return null;
  }

  /**
   * Built through KeyboardButton's no-argument constructor, so buttonView stays null and all
   * behaviour goes through buttonImage.
   */
  public class KeyboardImageButton extends KeyboardButton {

    public ImageButton buttonImage;

    public KeyboardImageButton(ImageButton ib, KeyType k) {
      buttonImage = ib;
      type = k;
      if (type == KeyType.SPACE)
        key = new KeyboardKey(" ");
      // The click logic is repeated here because these buttons never register the base class's
      // handler.
      buttonImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
          switch (type) {
            case SPACE:
              addSymbol(type);
              break;
            case DEL:
              // While the delete button is in close state, a click finishes the activity instead
              // of deleting.
              if (!delSetToClose) {
                deleteSymbol();
              } else {
                SimplePhoneActivity activity = activityRef.get();
                if (activity != null) {
                  activity.finish();
                }
              }
              break;
            case DONE:
              if (doneClickedListener != null) {
                doneClickedListener.onDoneClick();
              }
              break;
            default:
              break;
          }
        }
      });
      // Long-pressing delete clears the whole field, which also fires the watcher for the
      // delete-exit state.
      if (type.equals(KeyType.DEL)) {
        buttonImage.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            if (textField != null)
              textField.setText("");
            return true;
          }
        });
      }
      setButtonLabel();
    }

    @Override
    public void setButtonLabel() {
      final SimplePhoneActivity activity = activityRef.get();
      if (activity != null) {
        switch (type) {
          case SPACE:
            buttonImage.setImageDrawable(activity.getResources()
                .getDrawable(R.drawable.btn_sms_sender_space_scaled));
            break;
          case DEL:
            buttonImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));

            break;
          case NEXT_LETTERS:
            buttonImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_next));
            break;
          case DONE:
            buttonImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_send));
            break;
        }
      }
    }

  }

  public class KeyboardButton {
    public Button buttonView;
    public KeyType type;
    public KeyboardKey key;


    /**
     * Leaves buttonView null; subclasses that use it must supply their own view.
     */
    public KeyboardButton() {
      buttonView = null;
      type = null;
      key = new KeyboardKey("undefined");
    }

    /**
     * Sets the label first, then wires one handler that dispatches on the button's type.
     */
    public KeyboardButton(Button button, KeyType type) {
      this.buttonView = button;
      this.type = type;
      if (this.type == KeyType.SPACE)
        this.key = new KeyboardKey(" ");
      setButtonLabel();
      buttonView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
          switch (KeyboardButton.this.type) {
            case KEY:
            case SPACE:
              addSymbol(KeyboardButton.this.type);
              break;
            case DEL:
              deleteSymbol();
              break;
            // Both page buttons also notify letterChangeListener after the page has changed.
            case NEXT_LETTERS:
              nextKeySet(KeyboardMode.LETTERS);
              if (letterChangeListener != null)
                letterChangeListener.onClick();
              break;
            case NEXT_NUMSYMS:
              nextKeySet(KeyboardMode.NUM_SYMBOLS);
              if (letterChangeListener != null)
                letterChangeListener.onClick();
              break;
            case DONE:
              if (doneClickedListener != null)
                doneClickedListener.onDoneClick();
              break;
            default:
              break;
          }
        }
      });
    }

    /**
     * Changes the visible page only when the fallback mode differs from the current one.
     */
    private void switchToEnabledMode() {
      KeyboardMode oldMode = keyboardMode;
      keyboardMode = getNextEnabledMode();
      if (oldMode != keyboardMode)
        setKeyboardMode(keyboardMode);
    }

    /**
     * Toggles between the two modes and skips into getNextEnabledMode when the target mode is
     * disabled.
     */
    protected void switchMode() {
      if (switchingEnabled) {
        switch (keyboardMode) {
          case LETTERS:
            Log.d("SimplePhone", "LETTERS");
            if (disabledModes[1]) {
              Log.e("SimplePhone", "...are disabled!");
              switchToEnabledMode();
            } else {
              keyboardMode = KeyboardMode.NUM_SYMBOLS;
              fillKeyboardKeys(symbolList, kbSymbolsStart);
            }
            break;
          case NUM_SYMBOLS:
            Log.d("SimplePhone", "SYMBOLS");
            if (disabledModes[0]) {
              Log.e("SimplePhone", "...are disabled!");
              switchToEnabledMode();
            } else {
              keyboardMode = KeyboardMode.LETTERS;
              fillKeyboardKeys(letterList, kbLettersStart);
            }
            break;
        }
        setButtonLabel();
      }
    }

    /**
     * Pages forward by ten and wraps to page 0 past the end; with 26 letters the offset runs 0,
     * 10, 20 and then 0 again.
     */
    protected void nextKeySet(KeyboardMode mode) {
      if (mode == KeyboardMode.LETTERS) {
        kbLettersStart += 10;
        // Pressing a page button from the other mode also resets to page 0, so it always opens
        // that mode's first page.
        if (kbLettersStart >= letterList.size() || keyboardMode == KeyboardMode.NUM_SYMBOLS) {
          kbLettersStart = 0;
          keyboardMode = mode;
        }
        fillKeyboardKeys(letterList, kbLettersStart);
        keyboard[2][0].buttonView.setText(getNextButtonText(letterList, kbLettersStart));
      } else if (mode == KeyboardMode.NUM_SYMBOLS) {
        kbSymbolsStart += 10;
        if (kbSymbolsStart >= symbolList.size() || keyboardMode == KeyboardMode.LETTERS) {
          kbSymbolsStart = 0;
          keyboardMode = mode;
        }
        fillKeyboardKeys(symbolList, kbSymbolsStart);
        // The preview always falls back to the first three letters here, because the index equals
        // the letter list's size.
        keyboard[2][0].buttonView.setText(getNextButtonText(letterList, letterList.size()));
      }
    }

    /**
     * Inserts the key text at the cursor: "ab" with the cursor at 1 and key "x" becomes "axb",
     * with the cursor at 2.
     */
    protected void addSymbol(KeyType type) {
      if (textField != null && (type == KeyType.KEY || type == KeyType.SPACE)) {
        int pos = textField.getSelectionStart();
        String before = textField.getText().toString().substring(0, pos);
        String after = textField.getText().toString().substring(pos, textField.getText().toString().length());

        textField.setText(before + key + after);
        // Moves the cursor past the inserted text, which may be longer than one character.
        textField.setSelection(key.data.length() + pos);
      }
    }

    /**
     * Removes the character before the cursor and does nothing when the cursor is at 0 or the
     * field is empty.
     */
    protected void deleteSymbol() {
      if (textField != null && textField.getText().toString().length() > 0) {
        int pos = textField.getSelectionStart();

        if (pos > 0) {
          String before = textField.getText().toString().substring(0, pos - 1);
          String after = textField.getText().toString().substring(pos, textField.getText().toString().length());

          textField.setText(before + after);
          textField.setSelection(pos - 1);
        }
      }
    }

    /**
     * The text size is applied only while mode switching is enabled.
     */
    protected void setButtonLabel() {
      if (switchingEnabled)
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
      switch (type) {
        case KEY:
          // Concatenation goes through KeyboardKey.toString, so the label is the key's data.
          buttonView.setText("" + key);
          break;
        case SPACE:
          buttonView.setText(" ");
          break;
        case DEL:
          buttonView.setText("<");
          break;
        case NEXT_LETTERS:
          // The next button's label previews the following page of letters.
          buttonView.setText(getNextButtonText(letterList, kbLettersStart));
          break;
        case NEXT_NUMSYMS:
          buttonView.setText(LABEL_NUM_SYM);
          break;
      }
    }
  }

  /**
   * Wraps one key's text; toString returns data so that the key can be joined directly into
   * strings.
   */
  public class KeyboardKey {
    public KeyboardKey(String data) {
      this.data = data;
    }

    public String data;

    @Override
    public String toString() {
      return data;
    }
  }

  // Kartezijevi koordinati gumbov + njihov tip
  private KeyboardButton[][] keyboard;
  /**
   * Set by loadKeyboardState and changed by the page and mode handlers.
   */
  private KeyboardMode keyboardMode;
  /**
   * Filled by init and read for every page; symbolList holds numbers followed by symbols.
   */
  private ArrayList<KeyboardKey> letterList;
  private ArrayList<KeyboardKey> symbolList;
  private ArrayList<PredefinedMessage> predefMsgList;
  private EditText textField;

  /**
   * Turning it on updates the delete button immediately from the current text length; turning it
   * off restores the normal blue delete look.
   */
  public void setDeleteExitEnabled(boolean activated) {
    delCloseOnEmptyTextField = activated;
    final SimplePhoneActivity activity = activityRef.get();
    if (activity != null) {
      if (activated) {
        delSetToClose = false;
        setDelButtonFunctionality(textField.getText().length()); // nastavlja
                                                                 // tudi
        // btn
      } else {
        delSetToClose = false;
        ImageButton delButton = ((KeyboardImageButton) keyboard[2][4]).buttonImage;
        delButton.setBackgroundDrawable(activity.getResources().getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
        delButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));
      }
    }
  }

  /**
   * Changes the button only when the state flips: an empty field with close state off turns it red
   * with a back icon, and text with close state on turns it back to blue delete.
   */
  private void setDelButtonFunctionality(int textLength) {
    final SimplePhoneActivity activity = activityRef.get();
    if (activity != null) {
      ImageButton delButton = ((KeyboardImageButton) keyboard[2][4]).buttonImage;
      if (textLength > 0) {
        if (delSetToClose) { // popravi nastavitev btn
          delSetToClose = false;
          delButton.setBackgroundDrawable(activity.getResources()
              .getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue)));
          delButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_delete_scaled));
        }
      } else if (!delSetToClose) { // popravi nastavitev btn
        delSetToClose = true;
        delButton.setBackgroundDrawable(activity.getResources().getDrawable(SetTheme.getAttributeID(activity.getTheme(), R.attr.btnred)));
        delButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.btn_sms_sender_back));
      }
    }
  }

  /**
   * Runs after every text change, including changes made by the keyboard's own handlers.
   */
  private class MyTextWatcher implements TextWatcher {
    @Override
    public void afterTextChanged(Editable char1) {
      // Only evaluated while delete-exit is enabled.
      if (delCloseOnEmptyTextField) {
        int size = char1.length();
        setDelButtonFunctionality(size);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence char1, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence char1, int start, int before, int count) {
    }

  }

  /**
   * Called when the done button is clicked; with no listener set the click does nothing.
   */
  public interface OnDoneClickedListener {
    public void onDoneClick();
  }

  public interface OnLetterChangeClickedListener {
    public void onClick();
  }

  // --|
  // PREDEFINED MESSAGE |
  // --|

  private void refreshPredefMsgs(int index) {

    // Wraps the index: with 4 messages, -1 becomes 3 and 4 becomes 0.
    if (predefMsgLayoutEnabled) {
      // The strip is shown only while it is enabled and hidden otherwise.
      if (llPredefMsgLayout.getVisibility() == LinearLayout.GONE)
        llPredefMsgLayout.setVisibility(LinearLayout.VISIBLE);
      predefMsgListIndex = index;
      if (index >= predefMsgList.size()) {
        predefMsgListIndex = 0;
      } else if (index < 0) {
        predefMsgListIndex = predefMsgList.size() - 1;
      }
      btnPredefMsgText.setText(predefMsgList.get(predefMsgListIndex).getData());
    } else if (llPredefMsgLayout.getVisibility() == LinearLayout.VISIBLE) {
      llPredefMsgLayout.setVisibility(LinearLayout.GONE);
    }
  }

  /**
   * Refreshes right away so the strip appears or disappears at once.
   */
  public void setPredefMsgChooserEnabled(boolean activated) {
    predefMsgLayoutEnabled = activated;
    refreshPredefMsgs(predefMsgListIndex);
  }

  /**
   * Static and weakly bound so the listener does not keep the keyboard alive; action 0 goes back,
   * 1 goes forward, 2 inserts the shown message.
   */
  private static class PredefMsgClickListener implements View.OnClickListener {
    private WeakReference<SimplePhoneKeyboard> keyboardRef;
    int index = 0;

    public PredefMsgClickListener(SimplePhoneKeyboard phoneKeyboard, int index) {
      this.index = index;
      keyboardRef = new WeakReference<SimplePhoneKeyboard>(phoneKeyboard);
    }

    @Override
    public void onClick(View v) {
      v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
      SimplePhoneKeyboard phoneKeyboard = keyboardRef.get();
      if (phoneKeyboard != null) {
        if (index == 0) {
          // The index may leave the list's range here; refreshPredefMsgs wraps it and then updates
          // the label.
          phoneKeyboard.predefMsgListIndex--;
          phoneKeyboard.refreshPredefMsgs(phoneKeyboard.predefMsgListIndex);
        } else if (index == 1) {
          phoneKeyboard.predefMsgListIndex++;
          phoneKeyboard.refreshPredefMsgs(phoneKeyboard.predefMsgListIndex);
        } else if (index == 2) {
          // Appends the shown message to the end of the text, not at the cursor, and moves the
          // cursor to the new end.
          phoneKeyboard.textField.setText(phoneKeyboard.textField.getText().toString() + phoneKeyboard.btnPredefMsgText.getText());
          phoneKeyboard.textField.setSelection(phoneKeyboard.textField.getText().length());
        }
      }
    }
  };
}
