package com.galmetra.android.defaults.app.business.base;

/**
 * A presenter holding its view and the model it creates in {@link #initModel()}.
 */
public abstract class BaseMVPPresenter<V, M> {

    protected V mView;
    protected M mModel;

    public void attachView(V view) {
        mView = view;
        mModel = initModel();
    }

    protected abstract M initModel();
}
