// Stand-in for the boom menu library (not served by any registry here): see README, "Stand-ins".
package com.nightonke.boommenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that, tapped, shows one small button per builder; tapping one of those closes the menu
 * and calls its listener with its index.
 */
public class BoomMenuButton extends LinearLayout {
    public final List<BoomButtonBuilder> builders = new ArrayList<>();
    public final LinearLayout buttons;
    public PiecePlaceEnum piecePlaceEnum;

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoomMenuButton);
        piecePlaceEnum = PiecePlaceEnum.values()[a.getInt(R.styleable.BoomMenuButton_bmb_piecePlaceEnum, 0)];
        a.recycle();

        // A plain button with fixed text stands in for the boom, and the buttons just show and
        // hide in a row. The library instead animates its buttons out from the pieces.
        Button boom = new Button(context);
        boom.setText("...");
        boom.setOnClickListener(v -> toggle());
        addView(boom);
        buttons = new LinearLayout(context);
        buttons.setVisibility(View.GONE);
        addView(buttons);
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return piecePlaceEnum;
    }

    public void addBuilder(BoomButtonBuilder builder) {
        final int index = builders.size();
        builders.add(builder);
        View button = builder.build(getContext());
        button.setOnClickListener(v -> {
            buttons.setVisibility(View.GONE);
            if (builder.listener != null) {
                builder.listener.onBoomButtonClick(index);
            }
        });
        buttons.addView(button);
    }

    public BoomButtonBuilder getBuilder(int index) {
        return builders.get(index);
    }

    public void toggle() {
        buttons.setVisibility(buttons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
