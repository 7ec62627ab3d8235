/*
 * Empty abstract subclass of BottomFragment that adds no behaviour.
 */
package com.fenvezo.light.app;

public abstract class BaseFragment extends BottomFragment {

}
