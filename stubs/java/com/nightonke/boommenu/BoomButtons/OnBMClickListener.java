// Stand-in for the boom menu library (not served by any registry here): see README, "Stand-ins".
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {
    void onBoomButtonClick(int index);
}
