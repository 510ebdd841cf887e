/*
 * The constructor stores the view and hands this presenter to it through setPresenter before
 * returning, so the view holds its presenter from the moment the presenter exists; start and stop
 * have empty bodies.
 */
package cn.com.milania.magnitymx.update;

/**
 * Presenter of AnalysisDialog, which offers to download the analysis app. The dialog does its
 * work itself, so this only registers on it.
 */
public class AnalysisPresenter implements IAnalysisContract.IAnalysisBasePresenter {

    private static final String TAG = "AnalysisPresenter";

    private IAnalysisContract.IAnalysisBaseView mView;

    public AnalysisPresenter(IAnalysisContract.IAnalysisBaseView view) {
        mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
