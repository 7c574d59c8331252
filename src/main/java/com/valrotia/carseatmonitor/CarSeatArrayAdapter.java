/*
 * Feeds a list view with one row per CarSeat plus one trailing row of a second type. Each row
 * caches its views in a holder stored as the view's tag, so recycled rows skip the lookups.
 * getView routes each position by getItemViewType: positions below the list size go to
 * getCarSeatView, and the last position goes to getAddSeatView. getCarSeatView paints a rounded
 * background whose colour follows the seat's connection, state and battery, then fills in the
 * image, name, state text, alert countdown, temperature and battery.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;

import java.util.List;

public class CarSeatArrayAdapter extends ArrayAdapter<CarSeat> {
    private final Activity context;
    /**
     * Read directly by getCount and getItemViewType; a null list still yields the single trailing
     * row.
     */
    public final List<CarSeat> list;
    
    public CarSeatArrayAdapter(Activity context, List<CarSeat> list) {
        super(context, R.layout.setting_item, list);
        this.context = context;
        this.list = list;
    }
    
    @Override
    public int getCount() {
    	// One row more than there are seats: 3 seats give 4 rows, with positions 0–2 as seats and
    	// 3 as the trailing row; a null list gives just 1.
    	return (list != null ? list.size() + 1 : 1);
    }
    
    @Override
    public int getViewTypeCount() {
      // Two types let the list recycle seat rows and the trailing row separately, so the getTag
      // cast in each builder always meets its own holder type.
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
    	// Type 0 for any index inside the list and type 1 otherwise; with 2 seats, position 2 is
    	// type 1.
    	return (list != null ?
    			(position < list.size() ? 0 : 1)
    			: 1);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	int type = getItemViewType(position);
    	return (type == 0 ? getCarSeatView(position,convertView,parent) :
    			getAddSeatView(position,convertView,parent));
    }
    
    /**
     * Views from monitor_list_item, looked up once at inflation and reused through the row's tag
     * on every later bind.
     */
    static class CarSeatViewHolder {
    	protected LinearLayout llContainer;
    	protected TextView tvChildName;
        protected TextView tvChildState;
        protected TextView tvTemp;
        protected TextView tvTempUnit;
        protected TextView tvTimeUntilAlert;
        protected ImageView ivChildImage;
        protected View vShadeView;
        protected TextView tvBatteryLevel;
        protected ImageView ivBatteryIcon;
    }
    
    /**
     * Views from monitor_list_item_add, cached the same way for the trailing row.
     */
    static class AddSeatViewHolder {
    	protected ImageView ivImage;
    	protected TextView tvDescription;
    }
    
    /**
     * Expects position < list.size(), which getView guarantees by calling it only for type 0;
     * list.get would throw otherwise.
     */
    public View getCarSeatView(int position, View convertView, ViewGroup parent) {
        
    	CarSeatViewHolder viewHolder;
    	
        if (convertView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            convertView = inflator.inflate(R.layout.monitor_list_item, parent, false);
            viewHolder = new CarSeatViewHolder();
           
            viewHolder.llContainer = (LinearLayout) convertView.findViewById(R.id.llCarSeatMonitorItem);
            viewHolder.ivChildImage = (ImageView) convertView.findViewById(R.id.ivChildImage);
            viewHolder.tvChildName = (TextView) convertView.findViewById(R.id.tvChildName);
            viewHolder.tvChildState = (TextView) convertView.findViewById(R.id.tvChildState);
            viewHolder.tvTimeUntilAlert = (TextView) convertView.findViewById(R.id.tvTimeUntilAlert);
            viewHolder.tvTemp = (TextView) convertView.findViewById(R.id.tvTemp);
            viewHolder.tvTempUnit = (TextView) convertView.findViewById(R.id.tvTempUnit);
            viewHolder.vShadeView = convertView.findViewById(R.id.vCarSeatItemShader);
            viewHolder.tvBatteryLevel = (TextView) convertView.findViewById(R.id.batteryLevel);
            viewHolder.ivBatteryIcon = (ImageView) convertView.findViewById(R.id.battery_full_list_item);
            
            // Load custom fonts
            Typeface tfAvenirBlack = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Black.otf");
            Typeface tfAvenirRoman = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Roman.otf");
            
            // Apply custom fonts
            viewHolder.tvChildName.setTypeface(tfAvenirBlack);
            viewHolder.tvChildState.setTypeface(tfAvenirRoman);
            viewHolder.tvTimeUntilAlert.setTypeface(tfAvenirRoman);
            viewHolder.tvTemp.setTypeface(tfAvenirBlack);
            viewHolder.tvTempUnit.setTypeface(tfAvenirBlack);
            viewHolder.tvBatteryLevel.setTypeface(tfAvenirBlack);
            

            // The holder is built and the fonts applied only on inflation; recycled rows keep both
            // through the tag.
            convertView.setTag(viewHolder);
            
        } else {
            viewHolder = (CarSeatViewHolder) convertView.getTag();
        }
        
        CarSeat  cs = list.get(position);
        // Background colour resource; later branches overwrite earlier ones, so a low battery
        // turns a green row red.
        Integer color = R.color.green;
        // Radius in pixels applied to every corner of both rounded backgrounds.
        final int corners = 8;
        
        // Initialize text colors and battery icon
        viewHolder.tvChildName.setTextColor(context.getResources().getColor(R.color.black));
        viewHolder.tvChildState.setTextColor(context.getResources().getColor(R.color.black));
        viewHolder.tvTimeUntilAlert.setTextColor(context.getResources().getColor(R.color.black));
        viewHolder.tvTemp.setTextColor(context.getResources().getColor(R.color.black));
        viewHolder.tvTempUnit.setTextColor(context.getResources().getColor(R.color.black));
        viewHolder.tvBatteryLevel.setTextColor(context.getResources().getColor(R.color.black));
        // Black text and the black battery icon are the baseline; without this reset, a recycled
        // row would keep the white styling of a previous red seat.
        viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dash_battery_black));
        
        
        // Change the background color based on the state
        if(cs.isConnected()) {
        	// For a connected seat, states 2, 3 and 4 stay green, state 6 turns red with white
        	// text, and any other state turns orange.
        	if(cs.getCarSeatState() == 2)
        		color = R.color.green;
        	else if (cs.getCarSeatState() == 3)
        		color = R.color.green;
        	else if (cs.getCarSeatState() == 4)
        		color = R.color.green;
        	else if (cs.getCarSeatState() == 6) {
        		color = R.color.red;
        		// On red the text turns white; the icon below is picked as empty, almost empty or
        		// full white, checked in that order.
        		viewHolder.tvChildName.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvChildState.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvTimeUntilAlert.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvTemp.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvTempUnit.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvBatteryLevel.setTextColor(context.getResources().getColor(R.color.white));
				
				// set battery icon to white
				if(cs.isConnected() && (cs.getBatteryLevel() == 0))
					viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.small_battery_white_empty));
				else if(cs.isLowBattery())
					viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.small_battery_white_almost_empty));
				else
					viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.small_battery_white_full));
        	}
        	else
        		color = R.color.orange;
        	
        	// Empty battery while a child is in the seat: show red
        	if(cs.getBatteryLevel() == 0 && (cs.isChildInSeat() || cs.getCarSeatState() == 4|| cs.getCarSeatState() == 6 || cs.getCarSeatState() == 3))
        	{
        		// A battery at 0 with a child present, or in states 3, 4 or 6, forces red and
        		// overrides the green or orange chosen above.
        		color = R.color.red;
	        	viewHolder.tvChildName.setTextColor(context.getResources().getColor(R.color.white));
	        	viewHolder.tvChildState.setTextColor(context.getResources().getColor(R.color.white));
	        	viewHolder.tvTimeUntilAlert.setTextColor(context.getResources().getColor(R.color.white));
	        	viewHolder.tvTemp.setTextColor(context.getResources().getColor(R.color.white));
	        	viewHolder.tvTempUnit.setTextColor(context.getResources().getColor(R.color.white));
	        	viewHolder.tvBatteryLevel.setTextColor(context.getResources().getColor(R.color.white));
	        	viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.small_battery_white_empty));
        	}
        	
        	// if the battery level is low change the background color to red and change the battery icon
        	if(cs.isLowBattery())
			{
				// Low battery forces red in any state; it runs after the empty-battery check, so
				// its almost-empty icon replaces the empty one when both hold.
				color = R.color.red;
				viewHolder.tvChildName.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvChildState.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvTimeUntilAlert.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvTemp.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvTempUnit.setTextColor(context.getResources().getColor(R.color.white));
				viewHolder.tvBatteryLevel.setTextColor(context.getResources().getColor(R.color.white));
				
				// set battery icon to white
				viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.small_battery_white_almost_empty));
			}
			
			// For half battery leave on the normal background but change the battery color to white.
			if(cs.isHalfBattery())
			{
				// Only the icon changes here and the colour stays as chosen; when low battery also
				// holds, this icon replaces the low one.
				viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dash_battery_half_white));
			}
			
			
			// The shade overlay is hidden for connected seats.
			viewHolder.vShadeView.setVisibility(View.GONE);
        }
        else {
        	// A disconnected seat is orange whether it is connecting or not, with the shade hidden
        	// either way.
        	if(cs.isConnecting()) {

        		viewHolder.vShadeView.setVisibility(View.GONE);
        		color = R.color.orange;
        	}
        	else
        	{
        		viewHolder.vShadeView.setVisibility(View.GONE);
        		color = R.color.orange;
        	}
        }
        
      //Set 8 corners shape to list item background
		float[] outerR = new float[] { corners, corners, corners, corners,
				corners, corners, corners, corners};
        
        // outerR holds x and y radii for the four corners, eight values in all; the null inner
        // arguments give a filled shape.
        RoundRectShape rs = new RoundRectShape(outerR, null, null);
		ShapeDrawable sd = new ShapeDrawable(rs);
		Paint background = sd.getPaint();
		background.setColor(context.getResources().getColor(color));
		// A new drawable is built on every bind, so the colour chosen above applies on recycled
		// rows too.
		viewHolder.llContainer.setBackgroundDrawable(sd);
		
		
		// Set shadow shape
		RoundRectShape rs2 = new RoundRectShape(outerR, null, null);
		ShapeDrawable sd2 = new ShapeDrawable(rs2);
		Paint background2 = sd2.getPaint();
		background2.setColor(context.getResources().getColor(R.color.dark_gray));
		viewHolder.vShadeView.setBackgroundDrawable(sd2);
		// A zero-length alpha animation from 1 to 0.2 with fill-after leaves the shade at 20%
		// opacity; it starts even while the shade is hidden.
		Animation animation1 = new AlphaAnimation(1, .2f);
		animation1.setDuration(0);
		animation1.setFillAfter(true);
		viewHolder.vShadeView.startAnimation(animation1);
        
        	

        // Set child image with rounded corners, or the default icon
        try {
        	// cs.icon is used as a file path; any NullPointerException from decoding or rounding
        	// falls back to the default icon, the same as a null path.
        	if( cs.icon != null){
        		Bitmap bmp = BitmapFactory.decodeFile(cs.icon);
        		Bitmap roundedBitmap = ((CarSeatApp)context.getApplication()).getRoundedCornerBitmap(bmp);
		        viewHolder.ivChildImage.setImageBitmap(roundedBitmap);
        	} else {
        		viewHolder.ivChildImage.setImageResource(R.drawable.car_seat_default_icon);
        	}
        } catch (NullPointerException e) {
        	viewHolder.ivChildImage.setImageResource(R.drawable.car_seat_default_icon);
        }
        viewHolder.tvChildName.setText(cs.name);
        
        viewHolder.tvChildState.setText(cs.childStateToString());
        
        // A value of -1 means no countdown; only connected seats show one.
        if(cs.secondsUntilAlert != -1 && cs.isConnected() ) {
			// 1 Minute 30 Seconds = 90 Seconds
			int totalSeconds = 90;
			// The seat's count is subtracted from 90 and the result is clamped at 0. For example,
			// 35 leaves 55 seconds, shown as 00:55; 120 leaves 0, shown as 00:00.
			int secondsUntilAlert = totalSeconds - cs.secondsUntilAlert;
			if (secondsUntilAlert <= 0) {
				secondsUntilAlert = 0;
			}
			int mins = secondsUntilAlert / 60;
			int secs = secondsUntilAlert % 60;
			// Time only formats the minutes and seconds as two-digit %M:%S.
			Time t = new Time();
			t.minute = mins;
			t.second = secs;
			
        	
            
        	viewHolder.tvTimeUntilAlert.setText(t.format("%M:%S") + " Until Next Alert" );
        	viewHolder.tvTimeUntilAlert.setVisibility(View.VISIBLE);
        }
        else
        {
        	viewHolder.tvTimeUntilAlert.setVisibility(View.GONE);
        }
        
        // A reading of exactly 0, or a disconnected seat, shows the empty-zone text instead of a
        // number.
        if( cs.getCarSeatTemperature() == 0 || cs.isConnected() == false)
        {
        	viewHolder.tvTemp.setText(context.getResources().getText(R.string.ss_zone_empty));
        }
        else
        {
        	viewHolder.tvTemp.setText(String.valueOf(cs.getCarSeatTemperature()));
        }
        
       // The fixed battery text covers 0%, a disconnected seat and state 6; those cases keep the
       // icon chosen in the colour block, since only the else branch changes it.
       if(cs.getBatteryLevel() == 0 || cs.isConnected()== false || cs.getCarSeatState() == 6)
		{
        	viewHolder.tvBatteryLevel.setText(R.string.battery_level);
		}
		else    	
	    {
			// Level 45 shows "45%". This branch replaces the icon from the colour block: low gives
			// low white, half gives half black, and anything else gives full black.
			viewHolder.tvBatteryLevel.setText(String.valueOf((cs.getBatteryLevel()) + "%"));
			
			if(cs.isLowBattery())
			{
				// Change the battery icon to low white.
				viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dash_battery_low_white));
			}
			else if (cs.isHalfBattery())
			{
				// Change the battery icon to half black.
				viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dash_battery_half_black));
			}
			else
			{
				// Change the battery to full black.
				viewHolder.ivBatteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_dash_battery_black));
			}
	    }

        return convertView;
    }
    
/**
 * Builds the trailing row from monitor_list_item_add; the holder's views are cached but not filled
 * here, so the row shows the layout's own content.
 */
public View getAddSeatView(int position, View convertView, ViewGroup parent) {
        
    	AddSeatViewHolder viewHolder;
    	
        if (convertView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            convertView = inflator.inflate(R.layout.monitor_list_item_add, parent, false);
            viewHolder = new AddSeatViewHolder();
            
            viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivChildImage);
            viewHolder.tvDescription =  (TextView) convertView.findViewById(R.id.tvChildName);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AddSeatViewHolder) convertView.getTag();
        }
        
        return convertView;
    }
}
