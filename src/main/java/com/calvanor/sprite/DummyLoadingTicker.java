/*
 * Runs one step of the loading dialog's dot animation. Each run writes the next dot pattern after
 * the loading string and posts a fresh ticker to the dialog's handler 1.5 s later.
 */
package com.calvanor.sprite;

import android.widget.TextView;

import gardatec.util.jniutil;

class DummyLoadingTicker implements Runnable {
  final DummyLoadingDialog m_dialog;
  TextView m_tviewMsg = null;
  DummyLoadingTicker(DummyLoadingDialog dialog, TextView tview) {
    m_dialog = dialog;
    m_tviewMsg = tview;
  }

  @Override
  public void run() {
  
    String text = "" ;
    m_dialog.m_handlerTick +=1 ;

    if(m_dialog.m_handlerTick==1) {
      text = "." ;
    }
    else if(m_dialog.m_handlerTick==2) {
      text = ".." ;
    }
    else {
      text = "...";
      // After three dots the counter wraps to 0, so the sequence runs ".", "..", "...", then "."
      // again.
      m_dialog.m_handlerTick = 0;
    }


    m_tviewMsg.setText(jniutil.GetString(R.string.loading) + " " + text);

    m_dialog.m_handler.postDelayed(new DummyLoadingTicker(m_dialog, m_tviewMsg), 1500);
  }
}
