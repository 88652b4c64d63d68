package com.elralor.ads;

import android.view.View;

final class MraidView$1 implements View.OnClickListener
{

    final MraidView outer;

    MraidView$1(MraidView mraidview)
    {
        outer = mraidview;
    }

    @Override
    public final void onClick(View v)
    {
        outer.handleClick();
    }
}
