/*
 * Builds the Android view trees for prompt dialogs entirely in code, sizing everything in dip or
 * sp converted through the current display metrics so proportions hold across screen densities.
 * Most public builders start with createDialogFrame, which wraps a background RelativeLayout
 * tagged with the CONTAINER code inside an outer layout that can also hold a header and a close
 * icon; the builder then finds that container by its id and adds title, input and button views to
 * it. Those views are placed by RelativeLayout rules that name ViewId codes, so each code must
 * stay unique inside a container and be set on the anchor view. User actions leave the factory
 * only through a Callback: submit buttons call onSubmit with dialog-specific data, the close icon
 * calls onClose, and the footer links call onTermsClick and onPrivacyClick.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.json.JSONArray;

/** Utility class to create views appearing as part of prompts. */
public final class DialogViewFactory {
  /**
   * Ids given to generated views so that RelativeLayout rules and findViewById lookups can refer
   * to them; a constant's numeric value comes from getCode, so its position in this list is its
   * identity.
   */
  public enum ViewId {
    CONTAINER, // The dialog background RelativeLayout
    CONTENT, // The content part of a dialog (except offer dialogs)
    CONTENT_TITLE, // The content title of an offer dialog
    CONTENT_DESCRIPTION, // The content description of an offer dialog
    EDIT, // Any EditText
    SUBMIT, // A Button instance
    SUBMIT_1, SUBMIT_2,
    CLOSE,
    INPUT,
    LIST,
    ICON,
    TITLE,
    TEXT_IT_BUTTON,
    CONTENT_ICON,
    CONTENT_PROMO_LINE,
    OFFER_QUERY_MSG,
    NOTNOW_LEARNMORE,
    EDIT_OK,
    X_BUTTON,
	HEADER_VIEW,
    FIRST_CUSTOM;

    public int getCode() {
      // Codes run from 500 upward in declaration order: CONTAINER is 500, SUBMIT 505, INPUT 509,
      // TITLE 512, HEADER_VIEW 520. Inserting or reordering constants changes every later code,
      // and any view id or rule still holding an old number would no longer match.
      return 500 + ordinal();
    }
  }

  /**
   * Used to construct every view and to reach the resources and display metrics behind all dip and
   * sp conversions.
   */
  private final Context context;
  /**
   * One bold sans-serif Typeface built per factory and shared by every button that createButton
   * makes.
   */
  private final Typeface boldTypeface;

  public DialogViewFactory(Context context) {
    this.context = context;
    boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
  }

  /**
   * Standalone loading screen: an indeterminate ProgressBar centred in an otherwise empty
   * RelativeLayout, with no background, close icon or callback.
   */
  public ViewGroup createLoadingView() {
    ViewGroup root = new RelativeLayout(context);
    ProgressBar spinner = new ProgressBar(context);
    spinner.setIndeterminate(true);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    spinner.setLayoutParams(lp);
    root.addView(spinner);
    return root;
  }

  /**
   * Creates a dialog frame
   * @param hasHeader whether a header view is placed above the dialog background
   * @param scrollableContent content creates a scroll if it's higher than Screen
   * @param callback Where callbacks will be processed
   * @return ViewGroup's root of the creation
   */
  private ViewGroup createDialogFrame(boolean hasHeader, boolean scrollableContent, final Callback callback) {
	  // A ScrollView root lets tall content scroll when it exceeds the screen; ScrollView accepts
	  // a single direct child, and both branches end up holding only mainContainer.
	  ViewGroup root = null;
	  Resources resources = context.getResources();
	  if (scrollableContent) {
		  root = new ScrollView(context);
	  } else {
		  root = new RelativeLayout(context);
	  }

      // 6dip of side padding and, below, 30dip of top and bottom padding; at density 2.0 these
      // become 12px and 60px.
      int padding = (int) (TypedValue.applyDimension(
    		  TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics()));

	  int verticalPadding = (int) (TypedValue.applyDimension(
			  TypedValue.COMPLEX_UNIT_DIP, 30, resources.getDisplayMetrics()));
	  root.setPadding(padding, verticalPadding, padding, verticalPadding);
	  
	  RelativeLayout.LayoutParams mainLayoutParams =
    	new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
    								     RelativeLayout.LayoutParams.WRAP_CONTENT);
	  
	  // mainContainer holds the background container, the optional header and the close icon as
	  // siblings, which lets the header and icon overlap the background.
	  RelativeLayout mainContainer = new RelativeLayout(context);	  
	  mainLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	  mainContainer.setLayoutParams(mainLayoutParams);
	  
	  // dialogRoot is the visible dialog body; it receives the CONTAINER id further down, and each
	  // framed builder looks it up by that id to add its content.
	  RelativeLayout dialogRoot = new RelativeLayout( context );
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	  dialogRoot.setBackgroundDrawable(ResourceLoader.loadDrawable("back", resources));
	  // 10dip top margin pushes the background down inside mainContainer; the close icon's top
	  // margin is derived from this same value so the two stay in step.
	  int topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
              resources.getDisplayMetrics()));
	  lp.topMargin = topMargin;
	  dialogRoot.setLayoutParams(lp);
	  mainContainer.addView(dialogRoot);

	  int headerHeight = 0;
	  if (hasHeader) { // If there is a header
	  	
	    // Header is 64dip tall; at density 1.5 that is 96px, and the same value later drives the
	    // container's top padding.
	    headerHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                resources.getDisplayMetrics()));
	  	
	    RewardItemView headerView = new RewardItemView( context, headerHeight );
	    headerView.setId( DialogViewFactory.ViewId.HEADER_VIEW.getCode() );
	    
	    RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
		          RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight );
	     
	    vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

	    // 30dip left and right margins make the header narrower than the full-width background
	    // beneath it.
	    int headerInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                resources.getDisplayMetrics());
	    
	    vlp.setMargins( headerInset, // left
	    				0,        // top
	    				headerInset, // right
	    				0 );      // bottom 
	    
	    // After the header is attached, the container's top padding is replaced by headerHeight
	    // minus its current top padding, which is whatever the background drawable supplied (0 if
	    // none). With a 128px header and 20px of drawable padding the new top padding is 108px,
	    // which keeps the container's children clear of the band the header covers.
	    headerView.setLayoutParams(vlp);
	    mainContainer.addView(headerView);	    
	    // Padding the dialog. 
	    dialogRoot.setPadding( dialogRoot.getPaddingLeft(), 
	    		               headerHeight - dialogRoot.getPaddingTop(),            
	    		               dialogRoot.getPaddingRight(), 
	    		               dialogRoot.getPaddingBottom());
	    
	    headerView.showText();
	  }
	  
	  root.addView( mainContainer);	  
	  
	  // The id is set before returning so that callers' root.findViewById(CONTAINER) reaches this
	  // view through mainContainer.
	  dialogRoot.setId(DialogViewFactory.ViewId.CONTAINER.getCode());
	  
      // Create an 'X' button 
	  if (callback != null) {
        // The close icon is built only when a callback is supplied, so frames created with a null
        // callback have no close icon.
        ImageView xButton = new ImageView(context);
        xButton.setImageDrawable(ResourceLoader.loadDrawable("close", context.getResources()));
        xButton.setScaleType(ImageView.ScaleType.CENTER);
        
        RelativeLayout.LayoutParams xButtonLayoutParams = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
		xButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		xButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		xButtonLayoutParams.rightMargin = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics()));
		
	    // Top margin is 10dip plus the 6dip right margin, 16dip in all, which places the icon 6dip
	    // inside both the top and right edges of the background.
	    xButtonLayoutParams.topMargin = topMargin + xButtonLayoutParams.rightMargin;
	    
		xButton.setLayoutParams(xButtonLayoutParams);
        // Padding on the left and bottom of the close icon
        int xButtonPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                context.getResources().getDisplayMetrics()));
		// 15dip of padding on the left and bottom enlarges the touch target toward the dialog's
		// interior while the icon stays pinned to the corner.
		xButton.setPadding(xButtonPadding, 0, 0, xButtonPadding);	  
		mainContainer.addView(xButton);
		xButton.setId(DialogViewFactory.ViewId.X_BUTTON.getCode());
	  
		// Add click listener for the button 
	    xButton.setOnClickListener( new OnClickListener() {  
			   public void onClick( View view ) {
				      // Each tap only calls onClose; the frame itself neither hides nor removes
				      // any view.
				      callback.onClose();
			  }
		});
	  }
	  return root;
  }
  
  /**
   * Common button style: dark background, 5dip padding on all sides, bold 19.8sp text. Callers set
   * the text, id, layout params and listener.
   */
  private Button createButton() {
	  Button button = new Button(context);
	  button.setBackgroundDrawable(ButtonDrawables.darkButtonBackground());
	  int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()));
	  button.setPadding(padding, padding, padding, padding);
	  button.setTypeface(boldTypeface);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.8f);	  
	  return button;
  }
  
  private ViewGroup createInputRow(String currentValue,
                                   String hint,
                                   int inputType,
                                   final Callback callback,
                                   boolean withTermsFooter) {

	// The EditText is built only when there is something to show or a type to apply: a non-null
	// currentValue, a non-null hint, or a nonzero inputType. createPromoDialog passes null, null
	// and 0 and gets a lone OK button; createTextInputDialog passes its inputType, so a nonzero
	// type yields a field even when hint is null.
	boolean needsEditText = currentValue != null || hint != null || inputType != 0;

    RelativeLayout layout = new RelativeLayout(context);
    // Centers the children
    layout.setGravity(Gravity.CENTER);
    int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
            context.getResources().getDisplayMetrics()));
    // The row gets 2dip of padding on the sides and twice that, 4dip, at the bottom.
    int bottomPadding = padding * 2;
    layout.setPadding(padding, 0, padding, bottomPadding);
    final EditText input;
    // First we create the ok button 
    Button submit;
    submit = createButton();
    submit.setText(Localization.localize("ok"));
    submit.setMinimumWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
            context.getResources().getDisplayMetrics()));
    
    // The OK button is fixed at 70dip wide (with a 60dip minimum) when it sits beside the field;
    // the no-field branch widens it to 100dip.
    RelativeLayout.LayoutParams buttonLp =
        new RelativeLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                context.getResources().getDisplayMetrics()),
                              RelativeLayout.LayoutParams.WRAP_CONTENT);
	buttonLp.leftMargin = padding;
	
	// Right-aligning the button leaves the space to its left for the field.
	buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    
    submit.setLayoutParams(buttonLp);

    // The field's rules name this id, and RelativeLayout resolves anchors only among its own
    // children, so the button must join this same layout, which happens after the branch.
    submit.setId(DialogViewFactory.ViewId.SUBMIT.getCode());
    
    if (needsEditText) {
    	
      input = new EditText(context);
      RelativeLayout.LayoutParams lp =
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      // ALIGN_PARENT_LEFT plus LEFT_OF stretches the field across the space left of the button;
      // ALIGN_TOP and ALIGN_BOTTOM give it exactly the button's height.
      lp.addRule(RelativeLayout.LEFT_OF, DialogViewFactory.ViewId.SUBMIT.getCode());
      lp.addRule(RelativeLayout.ALIGN_TOP, DialogViewFactory.ViewId.SUBMIT.getCode());
      lp.addRule(RelativeLayout.ALIGN_BOTTOM, DialogViewFactory.ViewId.SUBMIT.getCode());
      
      lp.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
              context.getResources().getDisplayMetrics());
      
      input.setBackgroundDrawable(ButtonDrawables.lightButtonBackground());
      int inputPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics()));
      input.setPadding(inputPadding * 2, inputPadding, inputPadding * 2, inputPadding);
      // A null currentValue leaves the field empty so that the hint shows.
      input.setText(currentValue);
      input.setLayoutParams(lp);
      
      input.setId(DialogViewFactory.ViewId.EDIT.getCode());
      input.setSingleLine();
      input.setHint(hint);
      input.setInputType(inputType);
      layout.addView(input);
      
      // Create an on click listener for the submit button
      submit.setOnClickListener( new OnClickListener() {  
		   public void onClick( View view ) {
			      // The text is read at tap time, so onSubmit receives the field's current
			      // contents as a String, empty if the user typed nothing.
			      callback.onSubmit( input.getText().toString() );
		  }
	  });
      
      
    } else {
      input = null;
      // buttonLp is the object already attached to the button, so widening it here still takes
      // effect at layout; at density 2.0 the button becomes 200px wide.
      buttonLp.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics()));
      
      submit.setOnClickListener( new OnClickListener() {  
		   public void onClick( View view ) {
			      // With no field there is nothing to read, so the button reports null.
			      callback.onSubmit( null );
		  }
	  });
	  
    }

    layout.addView(submit);
    // Every caller in this class passes false for withTermsFooter.
    if (withTermsFooter) {
      View terms = createTermsFooter(callback);
      RelativeLayout.LayoutParams lp = 
        new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
                  
      // The footer anchors below the EditText, which exists only when needsEditText was true.
      lp.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.EDIT.getCode());
      
      lp.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            context.getResources().getDisplayMetrics());
      
      terms.setLayoutParams(lp);
      layout.addView(terms);
    }
    // The INPUT id marks the whole row; framed dialogs position other views relative to it.
    layout.setId(DialogViewFactory.ViewId.INPUT.getCode());
    
    return layout;
  }

  /**
   * Builds a centred line that reads terms, a dash, then privacy: the dash carries the literal id
   * 10, which lies outside the 500-and-up ViewId range, and the two links sit to its left and
   * right, aligned on its baseline.
   */
  public RelativeLayout createTermsFooter(final Callback callback) {

    RelativeLayout root;
    root = new RelativeLayout(context);
    root.setGravity(Gravity.CENTER);
    
    // Pressed text is grey 0xFFBBBBBB and all other states white. The empty state set matches
    // every state, so it must remain last or it would hide the pressed entry.
    ColorStateList textColors =
        new ColorStateList(
            new int[][] {{android.R.attr.state_pressed}, new int[] {}},
            new int[] {0xFFBBBBBB, 0xFFFFFFFF});
    int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
            context.getResources().getDisplayMetrics()));

    TextView minusText = new TextView(context);

    RelativeLayout.LayoutParams lparams =
        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    
    // The 3dip bottom margin under the dash lifts the whole line slightly, because the other two
    // texts align to its baseline.
    lparams.setMargins(0, 0, 0, height);
    
    minusText.setLayoutParams(lparams);
    root.addView(minusText);
    minusText.setId(10);
    minusText.setTypeface(Typeface.SANS_SERIF);
    minusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
    minusText.setText(" - ");
    minusText.setTextColor(textColors);

    TextView tosText = new TextView(context);
    RelativeLayout.LayoutParams lparams2 =
        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // LEFT_OF the dash right-aligns the terms text against it, so the line stays centred whatever
    // the localized text length.
    lparams2.addRule(RelativeLayout.LEFT_OF, 10);
    lparams2.addRule(RelativeLayout.ALIGN_BASELINE, 10);
    tosText.setLayoutParams(lparams2);
    root.addView(tosText);
    tosText.setTypeface(Typeface.SANS_SERIF);
    tosText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
    tosText.setText(Localization.localize("tos"));
    tosText.setTextColor(textColors);

    tosText.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Taps are forwarded straight to the callback; the footer keeps no state of its own.
        callback.onTermsClick();
      }
    });

    TextView privacyText = new TextView(context);
    RelativeLayout.LayoutParams lparams3 =
        new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lparams3.addRule(RelativeLayout.RIGHT_OF, 10);
    lparams3.addRule(RelativeLayout.ALIGN_BASELINE, 10);
    privacyText.setLayoutParams(lparams3);
    root.addView(privacyText);
    privacyText.setTextColor(textColors);

    privacyText.setTypeface(Typeface.SANS_SERIF);
    privacyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
    privacyText.setText(Localization.localize("privacy"));

    privacyText.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        callback.onPrivacyClick();
      }
    });

    return root;
  }

  /**
   * Receives user actions from every dialog. All four methods are empty, so a subclass overrides
   * only the events it needs. What onSubmit receives depends on the dialog: the typed String from
   * an input row, the index-0 string of a tapped entry in the buttons dialog, null from a bare OK,
   * the spinner's selected item, or whatever DateEntryView.getDate returns.
   */
  public abstract static class Callback {
    public void onSubmit(Object data) {}
    public void onTermsClick() {};
    public void onPrivacyClick() {};
    public void onClose(){};
  }

  public ViewGroup createListDialog(String title, final Callback callback, ListAdapter adapter ) {
	  
	Resources resources = context.getResources();
    ViewGroup root = createDialogFrame(false, false, callback);
    RelativeLayout layout = (RelativeLayout)root.findViewById(ViewId.CONTAINER.getCode());
    // The container's height is stretched to MATCH_PARENT so the list between the title and the
    // buttons can take the available height instead of wrapping every row.
    layout.getLayoutParams().height = LayoutParams.MATCH_PARENT;

    // Creates a title
    int padding;
    padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            context.getResources().getDisplayMetrics());
    TextView txtDialogTitle = new TextView( context );
    txtDialogTitle.setText( Localization.localize("text_it") );
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // Margins are 5dip on the sides and four times that, 20dip, above and below the title.
    lp.setMargins(padding, 4 * padding, padding, 4 * padding);

    txtDialogTitle.setLayoutParams(lp);
    txtDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
    txtDialogTitle.setTypeface(Typeface.SANS_SERIF);

    txtDialogTitle.setId(DialogViewFactory.ViewId.TITLE.getCode());
    
    txtDialogTitle.setTextColor( 0xffffffff );
    
    txtDialogTitle.setText(title);
    layout.addView(txtDialogTitle);
    
    // Creation of an OK button

    int buttons_padding;

    LinearLayout buttonsContainer = new LinearLayout(context);
    buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
    buttonsContainer.setGravity(Gravity.CENTER);
    buttons_padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
            resources.getDisplayMetrics()));
    buttonsContainer.setPadding(buttons_padding, buttons_padding * 2, buttons_padding, buttons_padding);

    Button buttonOK = createButton();

    buttonOK.setText(Localization.localize("ok"));
    
    buttonOK.setMinimumWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
            context.getResources().getDisplayMetrics()));
    
    buttonOK.setTypeface(boldTypeface);
    buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.8f);
    
    LinearLayout.LayoutParams lpButtons
        = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, 
        								 LayoutParams.WRAP_CONTENT);
    
    lpButtons.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
            resources.getDisplayMetrics()));

    buttonOK.setLayoutParams(lpButtons);
    buttonOK.setId(DialogViewFactory.ViewId.SUBMIT.getCode());
    buttonOK.setOnClickListener( new OnClickListener() {
    	public void onClick(View view) {
    		// OK reports null; the rows checked in the list are not passed and remain only in the
    		// ListView that carries the LIST id.
    		callback.onSubmit(null);
    	}
	});    
    
    buttonsContainer.addView(buttonOK);
    buttonsContainer.setId(DialogViewFactory.ViewId.INPUT.getCode());
        
    RelativeLayout.LayoutParams lpContainerButtons =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The OK row is pinned to the container's bottom edge, which the MATCH_PARENT height above
    // makes the bottom of the available space.
    lpContainerButtons.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
    buttonsContainer.setLayoutParams(lpContainerButtons);
    layout.addView(buttonsContainer);

    ListView listView = new ListView(context);
    listView.setId(DialogViewFactory.ViewId.LIST.getCode());
    RelativeLayout.LayoutParams lpList =
    	new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
      lpList.alignWithParent = true;
      // BELOW TITLE and ABOVE INPUT confine the list to the band between title and OK row, so long
      // adapters scroll inside it; RelativeLayout resolves these rules regardless of the order in
      // which views were added.
      lpList.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.TITLE.getCode());
      lpList.addRule(RelativeLayout.ABOVE, DialogViewFactory.ViewId.INPUT.getCode());
      
      listView.setLayoutParams(lpList);
      listView.setBackgroundColor(0x00000000);
      // A transparent cache colour hint stops the list from painting a solid colour behind its
      // rows while scrolling over the dialog background.
      listView.setCacheColorHint(0x00000000);
      // Multiple-choice mode makes each row tap toggle that row's checked state.
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      listView.setAdapter(adapter);
      layout.addView(listView);
    
    return root;
  }

  public ViewGroup createButtonsDialog(String strDialogTxt, 
		  									   JSONArray  buttonLabels, 
		  									   final Callback callback) {

    final ViewGroup root = createDialogFrame(false, false, callback);
    
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    
    RelativeLayout layout = (RelativeLayout)root.findViewById(ViewId.CONTAINER.getCode());

    // Creates a title
    int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
    TextView txtDialogTitle = new TextView( context );
    txtDialogTitle.setText( strDialogTxt );
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.alignWithParent = true;
    
    // HEADER_VIEW is a child of the frame's outer layout, not of this container, so the rule finds
    // no sibling anchor; alignWithParent then places the title against the container's top
    // padding.
    lp.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.HEADER_VIEW.getCode());
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.setMargins(padding, 4 * padding, padding, 4 * padding);

    txtDialogTitle.setLayoutParams(lp);
    txtDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

    txtDialogTitle.setId(DialogViewFactory.ViewId.CONTENT.getCode());
    
    txtDialogTitle.setTextColor( 0xffffffff );
    
    layout.addView(txtDialogTitle);
    
    // Creation of the buttons

    int buttons_padding;

    LinearLayout buttonsContainer = new LinearLayout(context);

    buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
    buttonsContainer.setGravity(Gravity.CENTER);
    buttons_padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
    buttonsContainer.setPadding(buttons_padding, buttons_padding * 2, buttons_padding, 0);

    int minWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, dm));

    // Each entry of buttonLabels is an inner array of value then label: index 1 becomes the button
    // text and index 0 is sent to onSubmit. With [["y","Yes"],["n","No"]], two buttons appear in
    // that order, and tapping No calls onSubmit("n"). An empty array produces an empty row.
    for( int i = 0; i < buttonLabels.length(); i++ ) {
    
      final JSONArray item = buttonLabels.optJSONArray(i);
      
      Button buttonOK = createButton();
      
      buttonOK.setText(item.optString(1));
      buttonOK.setMinWidth(minWidth);
      LinearLayout.LayoutParams lpButtons
          = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      
        // Every button, including the first, gets a 10dip left margin; the buttons themselves
        // receive no ids.
        lpButtons.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                dm));

        buttonOK.setLayoutParams(lpButtons);
      buttonsContainer.addView(buttonOK);
      
      buttonOK.setOnClickListener( new OnClickListener() {
        public void onClick( View view ) {
         callback.onSubmit( item.optString(0) );
        }
      } );
    }
    buttonsContainer.setId(DialogViewFactory.ViewId.INPUT.getCode());
        
    RelativeLayout.LayoutParams lpContainerButtons =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
      
    // The row sits under the text, with 2dip margins on the sides and top and 6dip at the bottom.
    lpContainerButtons.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.CONTENT.getCode());
    lpContainerButtons.setMargins(buttons_padding, buttons_padding, buttons_padding, buttons_padding * 3);

    buttonsContainer.setLayoutParams(lpContainerButtons);
    layout.addView(buttonsContainer);

    return root;    
    
  }
  
  public ViewGroup createSpinnerDialog(String title, final Callback callback, SpinnerAdapter adapter) {
    ViewGroup root = createDialogFrame(false, false, callback);
    
    RelativeLayout layout = (RelativeLayout)root.findViewById(DialogViewFactory.ViewId.CONTAINER.getCode());

    // Creates a title
    int padding =
        (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
    TextView txtDialogTitle = new TextView( context );
    txtDialogTitle.setText( title );
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.alignWithParent = true;
    
    // Same anchoring as the other framed titles: no HEADER_VIEW exists among this container's
    // children, so alignWithParent places the title at the container's top.
    lp.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.HEADER_VIEW.getCode());
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.setMargins(padding, 4 * padding, padding, 4 * padding);

    txtDialogTitle.setLayoutParams(lp);
    txtDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

    txtDialogTitle.setId(DialogViewFactory.ViewId.CONTENT.getCode());
    
    txtDialogTitle.setTextColor( 0xffffffff );
    
    layout.addView(txtDialogTitle);
    
    // Creation of the buttons

    LinearLayout buttonsContainer = new LinearLayout(context);

    buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
    buttonsContainer.setId(DialogViewFactory.ViewId.INPUT.getCode());

    buttonsContainer.setGravity(Gravity.CENTER);
    final Spinner spinner = new Spinner(context);
    spinner.setAdapter(adapter);
    LinearLayout.LayoutParams lpSpinner =
            new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // Zero width with weight 1 gives the spinner all the row width left over after the
    // wrap-content OK button.
    lpSpinner.weight = 1;
    spinner.setLayoutParams(lpSpinner);
    buttonsContainer.addView(spinner);

    Button buttonOK = createButton();
    LinearLayout.LayoutParams lpButtons =
        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    buttonOK.setText(Localization.localize("ok"));
    buttonOK.setLayoutParams(lpButtons);
    buttonOK.setMinimumWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
            context.getResources().getDisplayMetrics()));
    buttonOK.setOnClickListener( new OnClickListener() {
      public void onClick( View view ) {
    	// The selection is read at tap time: the adapter's object at the selected position, or
    	// null when nothing is selected, as with an empty adapter.
    	Object selectedItem = spinner.getSelectedItem();
        callback.onSubmit( selectedItem);
      }
    } );
    buttonOK.setId(DialogViewFactory.ViewId.SUBMIT.getCode());
    buttonsContainer.addView(buttonOK);
        
    RelativeLayout.LayoutParams lpContainerButtons =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
      
    lpContainerButtons.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.CONTENT.getCode());
    // Margins are 5dip on the sides and top and 15dip at the bottom, giving the row space above
    // the background's lower edge.
    lpContainerButtons.setMargins(padding, padding, padding, padding * 3);

    buttonsContainer.setLayoutParams(lpContainerButtons);
    layout.addView(buttonsContainer);

    return root;    
  }

  public ViewGroup createTextInputDialog( String txt, 
		  								  String hint, 
		  								  int inputType,
		  								  final Callback callback ) {

    ViewGroup root = createDialogFrame(false, false, callback);
    
    RelativeLayout layout = (RelativeLayout)root.findViewById(ViewId.CONTAINER.getCode());

    // Creates a title
    int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            context.getResources().getDisplayMetrics());
    TextView txtDialogTitle = new TextView( context );
    txtDialogTitle.setText( txt );
    
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    
    lp.alignWithParent = true;
    
    lp.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.HEADER_VIEW.getCode());
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.setMargins(padding, 4 * padding, padding, 4 * padding);

    txtDialogTitle.setLayoutParams(lp);
    txtDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

    txtDialogTitle.setId(DialogViewFactory.ViewId.CONTENT.getCode());
    
    txtDialogTitle.setTextColor( 0xffffffff );
    
    layout.addView(txtDialogTitle);
    
    // The field starts empty and shows the hint; no terms footer is added, and the row already
    // carries the INPUT id.
    ViewGroup inputLayout = createInputRow(null, hint, inputType, callback, false);

    RelativeLayout.LayoutParams lpInputLayout 
      = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
    								 RelativeLayout.LayoutParams.WRAP_CONTENT);
  
    // The input row sits directly under the prompt text, which carries the CONTENT id.
    lpInputLayout.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.CONTENT.getCode() );
  
    inputLayout.setLayoutParams(lpInputLayout);
    layout.addView(inputLayout);
  
    return root;
  }

  /**
   * Returns a bare input row with no frame, background or close icon; the callback receives only
   * onSubmit.
   */
  public ViewGroup createSimpleInputDialog(String hint, int inputType, final Callback callback) {
    return createInputRow(null, hint, inputType, callback, false);
  }

  public ViewGroup createTwoButtonRow(String buttonText1, String buttonText2) {

    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    LinearLayout buttonsContainer = new LinearLayout(context);
    buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
    buttonsContainer.setGravity(Gravity.CENTER);
    int buttons_padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
    buttonsContainer.setPadding(buttons_padding, buttons_padding*2, buttons_padding, 0);

    int minWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, dm));
    
    // Each button is optional: a null text omits it. No click listeners are attached here, so taps
    // must be wired through the SUBMIT_1 (506) and SUBMIT_2 (507) ids.
    if (buttonText1!=null) {
      Button buttonOK = createButton();
      buttonOK.setId(DialogViewFactory.ViewId.SUBMIT_1.getCode());
      buttonOK.setText(buttonText1);
      buttonOK.setMinWidth(minWidth);
      LinearLayout.LayoutParams lpButtons =
          new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      lpButtons.leftMargin = buttons_padding;
      buttonOK.setLayoutParams(lpButtons);
      buttonsContainer.addView(buttonOK);
    }

    if (buttonText2!=null) {
      Button buttonOK = createButton();
      buttonOK.setId(DialogViewFactory.ViewId.SUBMIT_2.getCode());
      buttonOK.setText(buttonText2);
      buttonOK.setMinWidth(minWidth);

      LinearLayout.LayoutParams lpButtons =
          new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // A 20dip left margin separates the second button from the first; it still applies when the
      // first button is absent.
      lpButtons.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10*2,
              dm));
      lpButtons.rightMargin = buttons_padding;
      buttonOK.setLayoutParams(lpButtons);
      buttonsContainer.addView(buttonOK);
    }
    buttonsContainer.setId(DialogViewFactory.ViewId.INPUT.getCode());
    return buttonsContainer;
  }

  public ViewGroup createOfferDialog( final Callback callback) {
	  
    // The offer frame has both the header and the scrolling root, so long descriptions can scroll
    // on short screens.
    ViewGroup root = createDialogFrame( true, true, callback );    
    RelativeLayout layout = (RelativeLayout) root.findViewById(ViewId.CONTAINER.getCode());

    // Add the title
    int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
            context.getResources().getDisplayMetrics()));    
    
    TextView txtContentTitle = new TextView( context );
    txtContentTitle.setTextColor( 0xFFFFFFFF );
    txtContentTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    txtContentTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
    
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    // Without alignWithParent, and with no HEADER_VIEW among this container's children, the rule
    // is dropped and the title stays at the container's top, below the header-sized top padding.
    lp.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.HEADER_VIEW.getCode());
    lp.leftMargin = margin;
    lp.rightMargin = margin;
    txtContentTitle.setGravity( Gravity.CENTER_HORIZONTAL );
    // The title is capped at 3 lines; the description below is kept between 4 and 9 lines, which
    // bounds the height of the dialog body.
    txtContentTitle.setMaxLines(3);
    
    txtContentTitle.setLayoutParams(lp);
    
    txtContentTitle.setId(DialogViewFactory.ViewId.CONTENT_TITLE.getCode());
    layout.addView( txtContentTitle );
    
    // Add the description
    TextView txtContentDescription = new TextView( context );
    txtContentDescription.setTextColor(0xFFFfFfFf);
    txtContentDescription.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
    txtContentDescription.setTypeface( Typeface.SANS_SERIF );
    txtContentDescription.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13.0f );
    txtContentDescription.setMinLines( 4 );
    txtContentDescription.setMaxLines( 9 );
    
    RelativeLayout.LayoutParams lp2 =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
    
    lp2.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.CONTENT_TITLE.getCode());
    lp2.leftMargin = margin;
    lp2.rightMargin = margin;
    
    txtContentDescription.setLayoutParams(lp2);
    txtContentDescription.setId(DialogViewFactory.ViewId.CONTENT_DESCRIPTION.getCode());
    layout.addView( txtContentDescription );

    // Add the offer query message
    TextView txtOfferQueryMsg = new TextView( context );
    // A smaller grey bold line under the description, with a 7dip gap above it and a 3dip left
    // indent.
    txtOfferQueryMsg.setTextColor(0xFF949494);
    txtOfferQueryMsg.setTypeface( Typeface.SANS_SERIF, Typeface.BOLD );
    txtOfferQueryMsg.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12.0f );
    txtOfferQueryMsg.setGravity( Gravity.LEFT );
          
    RelativeLayout.LayoutParams lp3 =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp3.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.CONTENT_DESCRIPTION.getCode());
    lp3.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
            context.getResources().getDisplayMetrics()));
    lp3.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
            context.getResources().getDisplayMetrics()));
    txtOfferQueryMsg.setLayoutParams(lp3);

    // None of the three text views receives any text here; each is reachable through its
    // CONTENT_TITLE, CONTENT_DESCRIPTION or OFFER_QUERY_MSG code. The callback is used only by the
    // frame's close icon.
    txtOfferQueryMsg.setId(DialogViewFactory.ViewId.OFFER_QUERY_MSG.getCode());        
    layout.addView(txtOfferQueryMsg);
    
    return root;
  }
  
  /** Create the promo dialog */
  public ViewGroup createPromoDialog(final Callback callback) {
	  
	Resources resources = context.getResources();
	    
    ViewGroup root = createDialogFrame(true, true, callback);
    RelativeLayout layout = (RelativeLayout)root.findViewById( ViewId.CONTAINER.getCode() );
    
    TextView topTitle = new TextView( context );
    topTitle.setTextColor(0xffffffff);
    
    topTitle.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
    topTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    topTitle.setGravity(Gravity.CENTER);
    
    int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
            resources.getDisplayMetrics()));
    // Padding is 15dip on the sides and twice that, 30dip, above and below the text; at density
    // 2.0 that is 30px and 60px.
    topTitle.setPadding(margin, 2 * margin, margin, 2 * margin);
    
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
 
    lp.alignWithParent = true;
    lp.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.HEADER_VIEW.getCode());
    // The CONTENT id anchors the OK row below this text, which is not given any text here.
    topTitle.setId( DialogViewFactory.ViewId.CONTENT.getCode() );
    
    topTitle.setLayoutParams(lp);
    layout.addView(topTitle);
    
    // Add a Layout for the Input and ok button
    ViewGroup inputLayout = createInputRow(null, null, 0, callback, false);
    
    // Add the layout
    RelativeLayout.LayoutParams lp2 =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);

    // The row was built with all-empty arguments, so it holds only a 100dip OK button that reports
    // onSubmit(null), placed under the CONTENT text.
    lp2.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.CONTENT.getCode());
    
    inputLayout.setLayoutParams( lp2 );
    // createInputRow already gave the row this same INPUT code, so this call leaves the id
    // unchanged.
    inputLayout.setId(DialogViewFactory.ViewId.INPUT.getCode());
    layout.addView(inputLayout);
          
    return root;
  }
  
  /** Create the date input dialog */

  public ViewGroup createBirthdateDialog(final Callback callback) {
	  
	Resources resources = context.getResources();
	  
    ViewGroup root = createDialogFrame(false, false, callback);
    RelativeLayout layout = (RelativeLayout)root.findViewById(ViewId.CONTAINER.getCode());

    // Creates a title
    int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            context.getResources().getDisplayMetrics());
    TextView txtDialogTitle = new TextView( context );
    txtDialogTitle.setText( Localization.localize("enter_birthdate") );
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.alignWithParent = true;
    
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.setMargins(padding, 4 * padding, padding, 4 * padding);

    txtDialogTitle.setLayoutParams(lp);
    txtDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
    txtDialogTitle.setTypeface(Typeface.SANS_SERIF);

    // The TITLE id anchors the date entry below the title.
    txtDialogTitle.setId(DialogViewFactory.ViewId.TITLE.getCode());
    
    txtDialogTitle.setTextColor( 0xffffffff );
    
    layout.addView(txtDialogTitle);
    
    final DateEntryView dateEntry = new DateEntryView(context);
    // The CONTENT id on the date entry anchors the OK row beneath it.
    dateEntry.setId(DialogViewFactory.ViewId.CONTENT.getCode());
    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp2.alignWithParent = true;
    lp2.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.TITLE.getCode());
    lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
    int additionalPadding =
            Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10,
                    resources.getDisplayMetrics()));
    // 10dip of space separates the date entry from the title above and the OK row below.
    lp2.topMargin = additionalPadding;
    lp2.bottomMargin = additionalPadding;
    dateEntry.setLayoutParams(lp2);
    layout.addView(dateEntry);

    // Creation of an OK button

    int buttons_padding = Math.round(
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    2,
                    resources.getDisplayMetrics()));

    LinearLayout buttonsContainer = new LinearLayout(context);
    buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
    buttonsContainer.setGravity(Gravity.CENTER);

    buttonsContainer.setPadding(buttons_padding, buttons_padding * 2, buttons_padding, 0);

    Button buttonOK = createButton();
    // The OK button has a fixed width of 100dip rather than wrapping its text.
    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
            Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, resources.getDisplayMetrics())),
            LayoutParams.WRAP_CONTENT);

    buttonOK.setText(Localization.localize("ok"));
    buttonOK.setTypeface(this.boldTypeface);
    buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.8f);


    buttonOK.setLayoutParams(buttonLayoutParams);
    buttonOK.setId(DialogViewFactory.ViewId.SUBMIT.getCode());
    buttonOK.setOnClickListener( new OnClickListener() {
        public void onClick( View view ) {
            // The date is read at tap time, and whatever getDate returns is passed to onSubmit
            // unchanged.
            callback.onSubmit(dateEntry.getDate());
        }
    } );    
    
    buttonsContainer.addView(buttonOK);
    buttonsContainer.setId(DialogViewFactory.ViewId.INPUT.getCode());
        
    RelativeLayout.LayoutParams lpContainerButtons =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
      
    // The row sits below the date entry; its padding gives 4dip above the button and 2dip at the
    // sides.
    lpContainerButtons.addRule(RelativeLayout.BELOW, DialogViewFactory.ViewId.CONTENT.getCode());

    buttonsContainer.setLayoutParams(lpContainerButtons);
    layout.addView(buttonsContainer);
          
    return root;
  }
}
