package com.drarono.cheguwen.ui.fragment;

import com.drarono.cheguwen.ui.BaseFragment;

/**
 * A MainActivity page told when the left menu closes: while it shows, DragState.enabled is set and
 * the handler it gives MainActivity.setHandler gets message 0 on each close.
 */
public abstract class DragNotifyFragment extends BaseFragment {
}
