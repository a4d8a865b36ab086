/*
 * An AWT panel that acts as its own layout manager and places the real-time controls at fixed
 * coordinates, shifted by the Controller spacing values. Each add method adds a child and keeps a
 * field reference, and layoutContainer positions those fields. The components that layoutContainer
 * positions must be added before it runs, or it throws a NullPointerException. paint re-runs
 * layout when the size changes, paints the children, then draws the three group boxes through the
 * controller.
 */
package realtime;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;

import javax.swing.JSlider;

import repairbase.Controller;
import repairbase.RButton;

public class ContentPanel extends Panel implements LayoutManager{
	public ContentPanel(RTController controller){
		mController = controller;
		setBackground(Controller.fillColor);
		// Installing this panel as its own layout manager means AWT's layout pass calls
		// layoutContainer below.
		setLayout(this);
	}
	
	//--------------------------------------------------------------------------
	//Add() for components
	
	public final void	addInputGroupLabel(Label x) {add(mInputGroupLabel = x);}
	public final void	addOutputGroupLabel(Label x) {add(mOutputGroupLabel = x);}
	public final void	addMainGroupLabel(Label x) {add(mMainGroupLabel = x);}
	
	public final void	addInputMenu(Choice x) {add(mInputMenu = x);}
	public final void	addFormatMenu(Choice x) {add(mFormatMenu = x);}
	public final void	addOutputMenu(Choice x) {add(mOutputMenu = x);}
	public final void	addMasterGainControl(JSlider x) {add(mMasterGainControl = x);}
	public final void	addMasterGainLabel(Label x) {add(mMasterGainLabel = x);}
	
	public final void	addStartButton(Button x) {add(mStartButton = x);}
	public final void	addDeClickControl(JSlider x) {add(mDeClickControl = x);}
	public final void	addDeClickLabel(Label x) {add(mDeClickLabel = x);}
	public final void	addStatusPanel(StatusPanel x) {add(mStatusPanel = x);}
	public final void	addLevelMeter(LevelMeter x) {add(mLevelMeter = x);}
	
	public final void	addSoundOutRdbtn(RButton x) {add(mSoundOutRdbtn = x);}
	public final void	addSoundOutLabel(Label x) {add(mSoundOutLabel = x);}
	public final void	addSoundInRdbtn(RButton x) {add(mSoundInRdbtn = x);}
	public final void	addSoundInLabel(Label x) {add(mSoundInLabel = x);}
	public final void	addSoundDiffRdbtn(RButton x) {add(mSoundDiffRdbtn = x);}
	public final void	addSoundDiffLabel(Label x) {add(mSoundDiffLabel = x);}

	//--------------------------------------------------------------------------
	//Layout Manager Methods
	
	public final void addLayoutComponent(String name, Component comp) {}
	
	/**
	 * Name-based add and remove are ignored because placement comes only from the stored fields.
	 */
	public final void removeLayoutComponent(Component comp) {}
	
	/**
	 * The 1x1 size is a token value, so the panel's real size must come from its parent's layout.
	 */
	public final Dimension preferredLayoutSize(Container target) {
		return(new Dimension(1, 1));
	}
	
	public final Dimension minimumLayoutSize(Container target) {
		return(new Dimension(1, 1));
	}
		

	public final void layoutContainer(Container target) {
		int w = getSize().width,
		spc_1 = Controller.getSpc1(),
		spc_2 = Controller.getSpc2(),
		spc_4 = Controller.getSpc4(),
		spc_6 = Controller.getSpc6();
		
		// Menu height is capped at 24, and the bottom edge sits at 56-spc_4. With a preferred
		// height of 30, menuHeight is 24 and y is 32-spc_4.
		int menuHeight = Math.min(mInputMenu.getPreferredSize().height, 24);
		
		// The three menus share one row and one width. spc_6 widens each menu on both sides: with
		// spc_6=2, the input menu gets x 24 and width 160.
		mInputMenu.setBounds(	  26-spc_6,  56-menuHeight-spc_4,
								156+2*spc_6,  menuHeight				);
		mFormatMenu.setBounds(	 194-spc_6,  56-menuHeight-spc_4,
								156+2*spc_6,  menuHeight				);
		//input format choice
			
		mLevelMeter.setBounds(	15, 71,	346,  55		);
		mOutputMenu.setBounds(	388-spc_6,  56-menuHeight-spc_4,
								156+2*spc_6,  menuHeight				);
			
		mMasterGainControl.setBounds(390, 70, 150, 20	);
		// The controller is asked to update the gain label each time layout runs, right after the
		// slider is placed.
		mController.setMasterGainLabel();
		
		//sound indicator
			
		int soundButtonX = w-48;
		// The sound buttons are anchored 48 px from the right edge, so they follow the panel
		// width, in rows 26 px apart at y 125, 151 and 177.
		mSoundOutRdbtn.setBounds(  soundButtonX, 125, 24, 20				);
		// Each label is right-aligned to end at soundButtonX+spc_1. With a preferred width of 60,
		// spc_2=2 and spc_1=1, the width is 58, x is soundButtonX-57 and the right edge is
		// soundButtonX+1.
		int labelWidth = mSoundOutLabel.getPreferredSize().width-spc_2;
		mSoundOutLabel.setBounds(soundButtonX-labelWidth+spc_1, 125, labelWidth, 20	);
		mSoundInRdbtn.setBounds(  soundButtonX, 151, 24, 20				);
		labelWidth = mSoundInLabel.getPreferredSize().width-spc_2;
		mSoundInLabel.setBounds(soundButtonX-labelWidth+spc_1, 151, labelWidth, 20	);
		mSoundDiffRdbtn.setBounds(  soundButtonX, 177, 24, 20			);
		labelWidth = mSoundDiffLabel.getPreferredSize().width-spc_2;
		mSoundDiffLabel.setBounds(soundButtonX-labelWidth+spc_1, 177, labelWidth, 20	);
		
		// Both lower controls key off lowerRowY. The slider sits 4 px above it, and the start
		// button is raised and enlarged by spc_6 on each side.
		int lowerRowY = 160-spc_4;
		mDeClickControl.setBounds(		35, lowerRowY-4,  160,  22  		); 
		// The label and slider are passed only after the slider's bounds are set in this pass.
		mController.positionLabel(mDeClickLabel, mDeClickControl		);		
	
		mStartButton.setBounds( 	 	  225-spc_6,  lowerRowY-spc_6,
									  100+2*spc_6,  27+2*spc_6	 );
			
		// Only the status panel adds the container insets to its position.
		mStatusPanel.setBounds( 		  350+getInsets().left,
									   140+getInsets().top,
									    11, 66 					);
	}
	
	//--------------------------------------------------------------------------
	//Paint()
	
	public final void paint(Graphics g) {
		// The cached size starts at 0, so the first paint at a real size clears the panel and runs
		// layout. After that, layout runs only when the size differs from the last paint.
		if ((mWidth != getSize().width) || (mHeight != getSize().height)) {
			mWidth = getSize().width;
			mHeight = getSize().height;
			g.clearRect(0, 0, mWidth, mHeight);
			doLayout();
		}
	
		super.paint(g);
				
		// The boxes are drawn after super.paint, so they draw over the children. The output and
		// main boxes extend to 15 px inside the cached width and height.
		mController.paintBox(g, 15, 				15,			360, 			125, 			mInputGroupLabel		);
		mController.paintBox(g, 375,				15,			mWidth - 15,	mHeight - 15,	mOutputGroupLabel		);
		mController.paintBox(g, 15, 				140,		360, 			mHeight - 15,	mMainGroupLabel			);
		
		// Two lines, dark then light, are drawn across the top two rows of pixels only when the
		// controller reports Windows.
		if (mController.isWindows()){
			g.setColor(Controller.darkFillColor);
			g.drawLine(0,	0,	mWidth,	0);
			g.setColor(Controller.lightFillColor);
			g.drawLine(0,	1,	mWidth,	1);
		}
		
	}
	
	//--------------------------------------------------------------------------
	
	private RTController mController;
	/**
	 * The last painted size, compared in paint to detect resizes.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	//Group Box Labels
	private Label mInputGroupLabel;
	private Choice mInputMenu;
	private Choice mFormatMenu;
	private Label mOutputGroupLabel;
	private Choice mOutputMenu;	
	private JSlider mMasterGainControl;
	private Label mMasterGainLabel;
	private Label mMainGroupLabel;
	private Button mStartButton;
	private JSlider mDeClickControl;
	private Label mDeClickLabel;
	private StatusPanel mStatusPanel;
	private LevelMeter mLevelMeter;
	private RButton mSoundOutRdbtn;
	private Label mSoundOutLabel;
	private RButton mSoundInRdbtn;
	private Label mSoundInLabel;
	private RButton mSoundDiffRdbtn;
	private Label mSoundDiffLabel;
}
