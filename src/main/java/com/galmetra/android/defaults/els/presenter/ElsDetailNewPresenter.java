/*
 * Acts as the presenter for a course detail screen, moving requests from the view to the model and
 * pushing results back to the view. Most request methods show the view's progress indicator and
 * hand the work to the model. The matching ...Success and ...Failed handlers hide the indicator
 * and update the view. Playback dispatch picks a view method by course standard, and video courses
 * first pass through a regulatory check. The selective commit and ticket save call the network
 * service directly instead of going through the model.
 */
package com.galmetra.android.defaults.els.presenter;

import android.app.Activity;

import com.galmetra.android.defaults.app.business.base.BaseMVPPresenter;
import com.galmetra.android.defaults.app.business.domain.AppErrorInfo;
import com.galmetra.android.defaults.app.core.net.util.RxJavaUtil;
import com.galmetra.android.defaults.app.core.net.util.ServiceManager;
import com.galmetra.android.defaults.app.mapper.ElsCourseInfo;
import com.galmetra.android.defaults.els.api.ElsService;
import com.galmetra.android.defaults.els.domain.ElsPlayerResult;
import com.galmetra.android.defaults.els.model.ElsDetailNewModel;
import com.galmetra.android.defaults.els.util.RegulatoryUtil;
import com.galmetra.android.defaults.els.util.StudyLogUtils;
import com.galmetra.android.defaults.els.view.ElsDetailNewView;
import com.galmetra.android.mc.character.StringUtils;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;

/**
 * @Description:课程详情的Presenter，用来处理所有关于课程详情业务的事件
 */
public class ElsDetailNewPresenter extends BaseMVPPresenter<ElsDetailNewView, ElsDetailNewModel> {

    /**
     * Attaches the view through the base class; the model built in initModel receives this
     * presenter as its constructor argument.
     */
    public ElsDetailNewPresenter(ElsDetailNewView mView) {
        super.attachView(mView);
    }

    @Override
    protected ElsDetailNewModel initModel() {
        return new ElsDetailNewModel(this);
    }

    /**
     * 根据课程ID加载课程信息
     *
     * @param courseId 课程ID
     */
    public void getCourseInfo(String courseId) {
        // The progress indicator shown here stays up until getCourseInfoSuccess or
        // getCourseInfoFailed hides it.
        mView.showProgress();
        mModel.getCourseInfoById(courseId);
    }

    /**
     * 加载课程信息失败
     */
    public void getCourseInfoFailed(AppErrorInfo error) {
        mView.hideProgress();
        mView.showErrorMessage(error);
    }

    /**
     * 加载课程信息成功
     */
    public void getCourseInfoSuccess(ElsCourseInfo courseInfo) {
        mView.hideProgress();
        //显示Fragment(学习、详情、评论)
        mView.showFragments(courseInfo);
        //显示头部课程基本信息：标题、选学人数...
        mView.showCourseBaseInfo(courseInfo);
        // Builds three selection flags: the course counts as unselected when its status is
        // "UNCHECKED", then come the approval flag and the apply status. For a null courseInfo the
        // flags are false, false and null.
        mView.updateSelectState(courseInfo != null && courseInfo.getCourseStatus().equals(
                "UNCHECKED"),
                courseInfo != null && courseInfo.getNeedApproval(),
                courseInfo != null ? courseInfo.getApplyStatus() : null);

    }

    /**
     * 选学课程成功
     */
    public void selectCourseSuccess(ElsCourseInfo updateCourseInfo) {
        mView.hideProgress();
        mView.updateCourseInfo(updateCourseInfo);
        // Refreshes the selection flags the same way as after a load, so a course whose status is
        // no longer "UNCHECKED" now shows as selected.
        mView.updateSelectState(updateCourseInfo != null && updateCourseInfo.getCourseStatus()
                        .equals("UNCHECKED"),
                updateCourseInfo != null && updateCourseInfo.getNeedApproval(),
                updateCourseInfo != null ? updateCourseInfo.getApplyStatus() : null);
        // The select path passes (true, true) to the study fragment, while the apply and remove
        // paths pass (false, true).
        mView.updateStudyFragment(true, true);
        mView.showSelectCourseTip(updateCourseInfo);
        mView.completeNewbieTask();
    }

    /**
     * 选学课程失败
     */
    public void selectCourseFailed(AppErrorInfo errorInfo) {
        mView.hideProgress();
        mView.showErrorMessage(errorInfo);
    }

    public void applyCourseSuccess(ElsCourseInfo updateCourseInfo) {
        mView.hideProgress();
        mView.updateCourseInfo(updateCourseInfo);
        // Uses the same flag derivation as selectCourseSuccess, but shows the apply tip instead of
        // the select tip.
        mView.updateSelectState(updateCourseInfo != null && updateCourseInfo.getCourseStatus()
                        .equals("UNCHECKED"),
                updateCourseInfo != null && updateCourseInfo.getNeedApproval(),
                updateCourseInfo != null ? updateCourseInfo.getApplyStatus() : null);
        mView.showApplyCourseTip(updateCourseInfo);
        mView.updateStudyFragment(false, true);
        mView.completeNewbieTask();
    }

    public void applyCourseFailed(AppErrorInfo errorInfo) {
        mView.hideProgress();
        mView.showErrorMessage(errorInfo);
    }

    /**
     * 课程点赞
     *
     * @param courseId 课程ID
     */
    public void praisedOrCancelCourse(String courseId) {
        mView.showProgress();
        mModel.praiseOrCancelCourse(courseId);
    }

    /**
     * 课程点赞或者取消点赞成功
     */
    public void praisedOrCancelCourseSuccess(Boolean success) {
        mView.hideProgress();
        mView.praisedOrCancelCourseSuccess(success);
    }


    /**
     * 点赞或者取消赞课程失败
     */
    public void praisedOrCancelCourseFailed(AppErrorInfo error) {
        mView.hideProgress();
        mView.showErrorMessage(error);
    }

    /**
     * 取消选学课程
     *
     * @param courseId 课程id
     */
    public void removeSelectedCourse(String courseId) {
        mView.showProgress();
        mModel.removeSelectedCourse(courseId);
    }

    /**
     * 取消选学课程失败
     */
    public void removeSelectedCourseFailed(AppErrorInfo errorInfo) {
        mView.hideProgress();
        mView.showErrorMessage(errorInfo);
    }

    /**
     * 取消选学课程成功
     */
    public void removeSelectedCourseSuccess(ElsCourseInfo updateCourseInfo) {
        mView.hideProgress();
        mView.showRemoveCourseTip(updateCourseInfo);
        mView.updateCourseInfo(updateCourseInfo);
        // Passes true as the unselected flag directly, without reading the course status.
        mView.updateSelectState(true, updateCourseInfo != null && updateCourseInfo.getNeedApproval(),
                updateCourseInfo != null ? updateCourseInfo.getApplyStatus() : null);
        mView.updateStudyFragment(false, true);
    }

    /**
     * 课程收藏
     *
     * @param courseId 课程ID
     */
    public void collectionOrCancelCourse(String courseId, String eventType) {
        mView.showProgress();
        mModel.collectionOrCancelCourse(courseId, eventType);
    }

    /**
     * 课程收藏、取消收藏成功
     */
    public void collectionOrCancelCourseSuccess(Boolean isCollect, String eventType) {
        mView.hideProgress();
        // Sends the new collected state and the event type to the view as two separate calls.
        mView.collectionOrCancelCourse(isCollect);
        mView.collectionOrCancelCourseSuccess(eventType);
    }

    /**
     * 收藏或者取消收藏课程失败
     */
    public void collectionOrCancelCourseFailed(AppErrorInfo error) {
        mView.hideProgress();
        mView.showErrorMessage(error);
    }

    /**
     * @param courseId  课程id
     * @param scoId     scoId
     * @param startTime 开始时间
     */
    public void loadCoursePlayData(String courseId, String scoId, Double startTime) {
        mView.showProgress();
        mModel.getElsScoPlayerResult(courseId, scoId, startTime);
    }

    /**
     * 播放sco中的课程
     */
    public void getElsPlayerResultSuccess(ElsPlayerResult courseResult, Double startTime) {
        mView.hideProgress();
        // A null result only hides the progress indicator; nothing is logged or played.
        if (courseResult != null) {
            // Fills the study log from the SCO when one is present, and otherwise from the course
            // itself. The course-level minimum study time is converted with longValue.
            if (StudyLogUtils.logBean != null) {
                if (null != courseResult.getElsScoInfo()) {
                    StudyLogUtils.logBean.setCourseItemId(courseResult.getElsScoInfo().getScoId());
                    StudyLogUtils.logBean.setCourseItemName(courseResult.getElsScoInfo().getScoName());
                    StudyLogUtils.logBean.setMinStudyTime(courseResult.getElsScoInfo().getMinStudyTime());
                } else {
                    StudyLogUtils.logBean.setCourseItemId(courseResult.getElsCourseInfo().getId());
                    StudyLogUtils.logBean.setCourseItemName(courseResult.getElsCourseInfo().getCourseTitle());
                    StudyLogUtils.logBean.setMinStudyTime(courseResult.getElsCourseInfo().getMinStudyTime().longValue());
                }
            }

            // The enter event is saved whether or not the log bean was filled in above.
            StudyLogUtils.saveStudyLog("ENTER_COURSE_ITEM");
            //1.判断课程的标准 分为::录播课、在线课、在线文档、在线URL(获取课程的动态属性字段来判断)
            String courseStandard = courseResult.getElsCourseInfo().getCourseStandard();
            // The order of these checks decides the branch. The document, URL and package
            // standards, and then the audio standard, are matched before any video check. Any
            // other standard with a video URL on the course or on the SCO goes to the regulatory
            // check. For example, "MOBILEMICROCOURSE" reaches showMicroCourse only when neither
            // has a video URL.
            if (courseStandard.equals("ONLINEDOC")
                    || courseStandard.equals("OLINEURL")
                    || courseStandard.equals("ONLINEPACKAGE")) {
                mView.playNoVideoUrlCourse(courseResult, startTime);
            } else if (courseStandard.equals("AUDIOCOURSE")) {
                mView.playAudioCourse(courseResult);
            } else if (courseResult.getElsCourseInfo() != null
                    && (StringUtils.isNotEmpty(courseResult.getElsCourseInfo().getVideoUrl())
                    || (courseResult.getElsScoInfo() != null && StringUtils.isNotBlank(courseResult.getElsScoInfo().getVideoUrl())))) {
                //有视频，判断监管
                mView.checkRegulatory((needSelective, selectiveOk, ticket) -> {
                    // Parsed as !needSelective || (selectiveOk && ticket != null). With
                    // needSelective=true, selectiveOk=true and a null ticket, nothing is played.
                    if (!needSelective || selectiveOk && ticket != null) {
                        //没有跳过监管直接播放;勾选成功直接播放
                        //勾选成功，保存票据
                        if (null != ticket && !ticket.equals(courseResult.getElsCourseInfo().getTicketNo())) {
                            saveTicket(courseResult.getElsCourseInfo().getCourseCode(), ticket);
                        }

                        mView.playSco(courseResult);
                    }
                });
            } else if(courseStandard.equals("MOBILEMICROCOURSE")){
                //在页面上显示出微课
                mView.showMicroCourse(courseResult);
            }else {
                //其他类型
                mView.playNoVideoUrlScoCourse(courseResult);
            }
        }
    }

    /**
     * 勾选自选课程
     *
     * @param courseCode 课程code
     * @param ticketNo   票据号
     */
    public void commitSelective(String courseCode, Integer selectType, String ticketNo, RegulatoryUtil.CommitSelectiveResult commitSelectiveResult) {
        mView.showProgress();
        ElsService service = ServiceManager.getService(ElsService.class);
        // The first service call is a check. Only when it emits true does flatMap send the second
        // call, which carries the ticket number. Its Boolean then becomes the result.
        service.commitSelective(courseCode, selectType, 2, System.currentTimeMillis(), null, 1)
                .compose(RxJavaUtil.applySchedulersAndHandleError())
                .flatMap((checkResult) -> {
                    //执行勾选
                    if (null != checkResult && checkResult) {
                        return service.commitSelective(courseCode, selectType, 1, System.currentTimeMillis(), ticketNo, null)
                                .compose(RxJavaUtil.applySchedulersAndHandleError());
                    } else {
                        // Emitting false keeps the callback firing when the check fails or returns
                        // null, so onNext still hides the progress indicator.
                        return Observable.just(false);
                    }
                })
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error from either of the two calls hides the progress indicator and
                        // reports false to the caller.
                        mView.hideProgress();
                        commitSelectiveResult.onCommitSelectiveResult(false);
                    }

                    @Override
                    public void onNext(Boolean result) {
                        mView.hideProgress();
                        commitSelectiveResult.onCommitSelectiveResult(result);
                    }
                });
    }

    /**
     * 票据
     */
    public void saveTicket(String courseCode, String ticketNo) {
        // Builds the request body from the course code, the ticket number and ticket type 2.
        Map<String, Object> ticketParams = new HashMap<>();
        ticketParams.put("courseCode", courseCode);
        ticketParams.put("ticketNo", ticketNo);
        //自选学
        ticketParams.put("ticketType", 2);

        ElsService service = ServiceManager.getService(ElsService.class);
        // The result is not used, and no progress indicator or error message is shown for this
        // request.
        service.saveTicket(ticketParams).compose(RxJavaUtil.applySchedulersAndHandleError())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * 获取课程信息失败
     */
    public void getElsPlayerResultFailed(AppErrorInfo error) {
        mView.hideProgress();
        mView.showErrorMessage(error);
    }


    /**
     * @param clickType      点击类型(1:上一章，2：下一章)
     * @param activity       activity
     * @param courseId       课程id
     * @param hasPre         是否有上一章
     * @param hasNext        是否有下一章
     * @param currentElsInfo 当前课程信息
     */
    public void changeChapterView(int clickType, Activity activity, String courseId, boolean hasPre,
                                  boolean hasNext, ElsCourseInfo currentElsInfo) {
        // No progress indicator is shown here. The view is updated only when
        // changeChapterViewSuccess is called.
        mModel.syncSingleCourseStudyRecord(clickType, activity, courseId, hasPre, hasNext, currentElsInfo);

    }

    public void changeChapterViewSuccess(boolean hasPre, boolean hasNext) {
        mView.changeChapterView(hasPre, hasNext);
    }

    public void checkCourseIfLimitedFailed(AppErrorInfo errorInfo) {
        mView.hideProgress();
        mView.showErrorMessage(errorInfo);
    }

    /**
     * 校验课程人数是否受限
     *
     * @param courseId
     * @param needApproval
     */
    public void checkCourseIfLimited(String courseId, boolean needApproval) {
        // This progress indicator is not hidden on the success path of the check. It stays up
        // until the select or apply handlers hide it.
        mView.showProgress();
        mModel.checkCourseIfLimited(courseId, needApproval);
    }

    /**
     * 校验课程人数是否受限成功
     *
     * @param courseId
     * @param needApproval
     */
    public void checkCourseIfLimitedSuccess(String courseId, boolean needApproval) {
        // Approval-required courses are applied for, and all others are selected directly. The
        // progress indicator stays visible through this step.
        if (needApproval)
            mModel.applyCourse(courseId);
        else mModel.selectCourse(courseId);
    }


    /**
     * 获取课程地址
     * @param courseId
     * @param scoId
     * @param type
     */
    public void getSourceUrl(String courseId, String scoId, String type) {
        // No progress indicator is shown. A result reaches the view through getSourceUrlSuccess.
        mModel.getSourceUrl(courseId, scoId, type);
    }

    /**
     *获取课程地址成功
     * @param url
     */
    public void getSourceUrlSuccess(String url) {
        mView.showSourceUrl(url);
    }
}
