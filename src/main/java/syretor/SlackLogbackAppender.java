/*
 * A Logback appender whose behaviour lives in functions of the slack-logback-appender.core
 * namespace. The static initializer loads that namespace, and each field holds a Var found by a
 * dash-prefixed name. Each method reads its Var on every call and, if it is bound, invokes it with
 * this as the first argument; otherwise it falls back to the UnsynchronizedAppenderBase behaviour.
 * The constructor runs the init function once and keeps part of its result as the only
 * per-instance data. Append and the Slack-specific setters have no fallback and throw when their
 * function is missing, so those functions must be defined before the appender is configured or
 * used.
 */
package syretor;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

// Every method delegates to the matching function in slack-logback-appender.core when it is bound.
public class SlackLogbackAppender extends UnsynchronizedAppenderBase {

    /**
     * Interning creates the Var if the namespace never defined it, so these fields are never null;
     * a missing function shows up as an unbound Var, which every isBound check below turns into
     * the fallback path.
     */
    private static final Var initVar           = Var.internPrivate("slack-logback-appender.core", "-init");
    private static final Var mainVar           = Var.internPrivate("slack-logback-appender.core", "-main");
    private static final Var stopVar           = Var.internPrivate("slack-logback-appender.core", "-stop");
    private static final Var getCopyOfAttachedFiltersListVar = Var.internPrivate("slack-logback-appender.core", "-getCopyOfAttachedFiltersList");
    private static final Var setMentionVar     = Var.internPrivate("slack-logback-appender.core", "-setMention");
    private static final Var getFilterChainDecisionVar = Var.internPrivate("slack-logback-appender.core", "-getFilterChainDecision");
    private static final Var getStatusManagerVar = Var.internPrivate("slack-logback-appender.core", "-getStatusManager");
    private static final Var clearAllFiltersVar = Var.internPrivate("slack-logback-appender.core", "-clearAllFilters");
    private static final Var setNameVar        = Var.internPrivate("slack-logback-appender.core", "-setName");
    private static final Var setContextVar     = Var.internPrivate("slack-logback-appender.core", "-setContext");
    private static final Var toStringVar       = Var.internPrivate("slack-logback-appender.core", "-toString");
    private static final Var setEmojiVar       = Var.internPrivate("slack-logback-appender.core", "-setEmoji");
    private static final Var doAppendVar       = Var.internPrivate("slack-logback-appender.core", "-doAppend");
    private static final Var getNameVar        = Var.internPrivate("slack-logback-appender.core", "-getName");
    private static final Var isStartedVar      = Var.internPrivate("slack-logback-appender.core", "-isStarted");
    private static final Var startVar          = Var.internPrivate("slack-logback-appender.core", "-start");
    private static final Var setUsernameVar    = Var.internPrivate("slack-logback-appender.core", "-setUsername");
    private static final Var setEncoderVar     = Var.internPrivate("slack-logback-appender.core", "-setEncoder");
    private static final Var addInfoVar        = Var.internPrivate("slack-logback-appender.core", "-addInfo");
    private static final Var getContextVar     = Var.internPrivate("slack-logback-appender.core", "-getContext");
    private static final Var getDeclaredOriginVar = Var.internPrivate("slack-logback-appender.core", "-getDeclaredOrigin");
    private static final Var appendVar         = Var.internPrivate("slack-logback-appender.core", "-append");
    private static final Var cloneVar          = Var.internPrivate("slack-logback-appender.core", "-clone");
    private static final Var addStatusVar      = Var.internPrivate("slack-logback-appender.core", "-addStatus");
    private static final Var hashCodeVar       = Var.internPrivate("slack-logback-appender.core", "-hashCode");
    private static final Var setWebhookVar     = Var.internPrivate("slack-logback-appender.core", "-setWebhook");
    private static final Var addFilterVar      = Var.internPrivate("slack-logback-appender.core", "-addFilter");
    private static final Var addErrorVar       = Var.internPrivate("slack-logback-appender.core", "-addError");
    private static final Var equalsVar         = Var.internPrivate("slack-logback-appender.core", "-equals");
    private static final Var setChannelVar     = Var.internPrivate("slack-logback-appender.core", "-setChannel");
    private static final Var addWarnVar        = Var.internPrivate("slack-logback-appender.core", "-addWarn");

    /**
     * Overloaded methods first try a name that carries the parameter types, then the plain name,
     * so for example addWarn(String) tries -addWarn-String before -addWarn, and one plain function
     * may serve both overloads if it accepts either arity.
     */
    private static final Var addInfoStringVar = Var.internPrivate("slack-logback-appender.core", "-addInfo-String");
    private static final Var addInfoStringThrowableVar = Var.internPrivate("slack-logback-appender.core", "-addInfo-String-Throwable");
    private static final Var addErrorStringThrowableVar = Var.internPrivate("slack-logback-appender.core", "-addError-String-Throwable");
    private static final Var addErrorStringVar = Var.internPrivate("slack-logback-appender.core", "-addError-String");
    private static final Var addWarnStringThrowableVar = Var.internPrivate("slack-logback-appender.core", "-addWarn-String-Throwable");
    private static final Var addWarnStringVar = Var.internPrivate("slack-logback-appender.core", "-addWarn-String");

    /**
     * Assigned once, from the init result; because it is final, any later change has to happen
     * inside the object it refers to.
     */
    public final Object state;

    static {
        try {
            // Loading must finish before any Var is read, or every method would silently take its
            // fallback; a load failure becomes ExceptionInInitializerError, which leaves the class
            // unusable.
            Util.loadWithClass("/slack_logback_appender/core", SlackLogbackAppender.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SlackLogbackAppender() {
        super();
        // An unbound init is treated like a missing constructor, so no instance can exist without
        // state.
        Object v = initVar.isBound() ? initVar.get() : null;

        if (v != null) {
            Object res = ((IFn) v).invoke();
            // The result is read as an indexed pair: element 0 is read and discarded, and element
            // 1 becomes state; a one-element vector makes nth throw here.
            RT.nth(res, 0);
            this.state = RT.nth(res, 1);
        } else {
            throw new UnsupportedOperationException("slack-logback-appender.core/-init not defined");
        }
    }

    @Override
    public String toString() {
        Object f = toStringVar.isBound() ? toStringVar.get() : null;
        // The function's return value is cast, so anything other than a String (or null) raises
        // ClassCastException.
        return (f != null) ? (String) ((IFn) f).invoke(this) : super.toString();
    }

    @Override
    public boolean equals(Object arg1) {
        Object f = equalsVar.isBound() ? equalsVar.get() : null;
        // The cast unboxes a Boolean, so a function returning nil causes a NullPointerException
        // rather than false.
        return (f != null) ? (boolean) ((IFn) f).invoke(this, arg1) : super.equals(arg1);
    }

    @Override
    public void addWarn(String arg1, Throwable arg2) {
        // The two-argument variant is looked up first, then the plain -addWarn, which then
        // receives three arguments including this.
        Object f = addWarnStringThrowableVar.isBound() ? addWarnStringThrowableVar.get() : null;
        if (f == null)
            f = addWarnVar.isBound() ? addWarnVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1, arg2);
        } else {
            super.addWarn(arg1, arg2);
        }
    }

    @Override
    public void addInfo(String arg1) {
        // The one-argument lookup shares the plain -addInfo fallback with addInfo(String,
        // Throwable), which calls it with one more argument.
        Object f = addInfoStringVar.isBound() ? addInfoStringVar.get() : null;
        if (f == null)
            f = addInfoVar.isBound() ? addInfoVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.addInfo(arg1);
        }
    }

    @Override
    public String getName() {
        Object f = getNameVar.isBound() ? getNameVar.get() : null;
        return (f != null) ? (String) ((IFn) f).invoke(this) : super.getName();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object f = cloneVar.isBound() ? cloneVar.get() : null;
        // The function's result is returned as is, without a cast, so any object it builds counts
        // as the clone.
        return (f != null) ? ((IFn) f).invoke(this) : super.clone();
    }

    @Override
    public boolean isStarted() {
        Object f = isStartedVar.isBound() ? isStartedVar.get() : null;
        // As with equals, a nil result here throws instead of reading as not started.
        return (f != null) ? (boolean) ((IFn) f).invoke(this) : super.isStarted();
    }

    @Override
    public int hashCode() {
        Object f = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        // Any Number is accepted and narrowed, so a Long 5 gives 5, while a long outside the int
        // range keeps only its low 32 bits.
        return (f != null) ? ((Number) ((IFn) f).invoke(this)).intValue() : super.hashCode();
    }

    @Override
    public void clearAllFilters() {
        Object f = clearAllFiltersVar.isBound() ? clearAllFiltersVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this);
        } else {
            super.clearAllFilters();
        }
    }

    @Override
    public java.util.List getCopyOfAttachedFiltersList() {
        Object f = getCopyOfAttachedFiltersListVar.isBound() ? getCopyOfAttachedFiltersListVar.get() : null;
        // The returned value is cast to the raw List type only; its element types are not checked.
        return (f != null) ? (java.util.List) ((IFn) f).invoke(this) : super.getCopyOfAttachedFiltersList();
    }

    @Override
    public StatusManager getStatusManager() {
        Object f = getStatusManagerVar.isBound() ? getStatusManagerVar.get() : null;
        return (f != null) ? (StatusManager) ((IFn) f).invoke(this) : super.getStatusManager();
    }

    @Override
    public void addError(String arg1, Throwable arg2) {
        // Same lookup order as the warn overloads: the typed name -addError-String-Throwable
        // first, then -addError with three arguments.
        Object f = addErrorStringThrowableVar.isBound() ? addErrorStringThrowableVar.get() : null;
        if (f == null)
            f = addErrorVar.isBound() ? addErrorVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1, arg2);
        } else {
            super.addError(arg1, arg2);
        }
    }

    @Override
    public void setName(String arg1) {
        Object f = setNameVar.isBound() ? setNameVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.setName(arg1);
        }
    }

    @Override
    public void stop() {
        // A bound -stop replaces the base stop entirely, so the started flag changes only if that
        // function changes it.
        Object f = stopVar.isBound() ? stopVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this);
        } else {
            super.stop();
        }
    }

    @Override
    public void setContext(Context arg1) {
        Object f = setContextVar.isBound() ? setContextVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.setContext(arg1);
        }
    }

    @Override
    public void addFilter(Filter arg1) {
        Object f = addFilterVar.isBound() ? addFilterVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.addFilter(arg1);
        }
    }

    @Override
    public void addError(String arg1) {
        Object f = addErrorStringVar.isBound() ? addErrorStringVar.get() : null;
        if (f == null)
            f = addErrorVar.isBound() ? addErrorVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.addError(arg1);
        }
    }

    @Override
    public void addInfo(String arg1, Throwable arg2) {
        Object f = addInfoStringThrowableVar.isBound() ? addInfoStringThrowableVar.get() : null;
        if (f == null)
            f = addInfoVar.isBound() ? addInfoVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1, arg2);
        } else {
            super.addInfo(arg1, arg2);
        }
    }

    @Override
    public void start() {
        // Likewise, a bound -start fully replaces the base start; with it unbound, the base
        // implementation marks the appender started.
        Object f = startVar.isBound() ? startVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this);
        } else {
            super.start();
        }
    }

    @Override
    public void addWarn(String arg1) {
        Object f = addWarnStringVar.isBound() ? addWarnStringVar.get() : null;
        if (f == null)
            f = addWarnVar.isBound() ? addWarnVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.addWarn(arg1);
        }
    }

    @Override
    public void append(Object arg1) {
        // Logback's base doAppend calls this after its started and filter checks, so with
        // -doAppend unbound every event that passes those checks reaches -append.
        Object f = appendVar.isBound() ? appendVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            // the superclass method is abstract
            throw new AbstractMethodError();
        }
    }

    @Override
    public Object getDeclaredOrigin() {
        Object f = getDeclaredOriginVar.isBound() ? getDeclaredOriginVar.get() : null;
        return (f != null) ? ((IFn) f).invoke(this) : super.getDeclaredOrigin();
    }

    @Override
    public void addStatus(Status arg1) {
        Object f = addStatusVar.isBound() ? addStatusVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.addStatus(arg1);
        }
    }

    @Override
    public Context getContext() {
        Object f = getContextVar.isBound() ? getContextVar.get() : null;
        return (f != null) ? (Context) ((IFn) f).invoke(this) : super.getContext();
    }

    @Override
    public FilterReply getFilterChainDecision(Object arg1) {
        Object f = getFilterChainDecisionVar.isBound() ? getFilterChainDecisionVar.get() : null;
        // The function must return a FilterReply (or null), otherwise the cast fails.
        return (f != null) ? (FilterReply) ((IFn) f).invoke(this, arg1) : super.getFilterChainDecision(arg1);
    }

    @Override
    public void doAppend(Object arg1) {
        // A bound -doAppend bypasses the base guard, filter chain and append call, so it must do
        // its own filtering and dispatch.
        Object f = doAppendVar.isBound() ? doAppendVar.get() : null;
        if (f != null) {
            ((IFn) f).invoke(this, arg1);
        } else {
            super.doAppend(arg1);
        }
    }

    /**
     * Logback configuration reaches these setters through property names such as channel, so a
     * configuration naming the property fails with this exception when the function is unbound.
     */
    public void setChannel (String arg1) {
        Object f = setChannelVar.isBound() ? setChannelVar.get() : null;
        if (f != null)
            ((IFn) f).invoke(this, arg1);
        else
            throw new UnsupportedOperationException("setChannel (slack-logback-appender.core/-setChannel not defined?)");
    }

    public void setEmoji (String arg1) {
        Object f = setEmojiVar.isBound() ? setEmojiVar.get() : null;
        if (f != null)
            ((IFn) f).invoke(this, arg1);
        else
            throw new UnsupportedOperationException("setEmoji (slack-logback-appender.core/-setEmoji not defined?)");
    }

    public void setWebhook (String arg1) {
        Object f = setWebhookVar.isBound() ? setWebhookVar.get() : null;
        if (f != null)
            ((IFn) f).invoke(this, arg1);
        else
            throw new UnsupportedOperationException("setWebhook (slack-logback-appender.core/-setWebhook not defined?)");
    }

    public void setUsername (String arg1) {
        Object f = setUsernameVar.isBound() ? setUsernameVar.get() : null;
        if (f != null)
            ((IFn) f).invoke(this, arg1);
        else
            throw new UnsupportedOperationException("setUsername (slack-logback-appender.core/-setUsername not defined?)");
    }

    public void setMention (String arg1) {
        Object f = setMentionVar.isBound() ? setMentionVar.get() : null;
        if (f != null)
            ((IFn) f).invoke(this, arg1);
        else
            throw new UnsupportedOperationException("setMention (slack-logback-appender.core/-setMention not defined?)");
    }

    /**
     * Unlike the other setters, this one takes a Logback Encoder rather than a String, and is
     * equally without a fallback.
     */
    public void setEncoder (Encoder arg1) {
        Object f = setEncoderVar.isBound() ? setEncoderVar.get() : null;
        if (f != null)
            ((IFn) f).invoke(this, arg1);
        else
            throw new UnsupportedOperationException("setEncoder (slack-logback-appender.core/-setEncoder not defined?)");
    }

    public static void main(String[] arglist) {
        // applyTo spreads the array as separate arguments: a two-element array calls the function
        // with two arguments, and an empty array gives a null seq, so the function is called with
        // none.
        Object f = mainVar.isBound() ? mainVar.get() : null;
        if (f != null)
            ((IFn) f).applyTo(RT.seq(arglist));
        else
            throw new UnsupportedOperationException("slack-logback-appender.core/-main not defined");
    }

}
