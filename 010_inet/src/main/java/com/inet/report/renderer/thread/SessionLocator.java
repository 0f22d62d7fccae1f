package com.inet.report.renderer.thread;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.base.RenderSession;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The SessionLocator is a holder of the current {@link RenderSession}. It is
 * based on a singleton ThreadLocal.
 */
@InternalApi
public class SessionLocator {

  private static final SessionLocator INSTANCE = new SessionLocator();

  private final ThreadLocal<RenderSession> threadLocal = new ThreadLocal<RenderSession>();

  /**
   * Returns the current {@link RenderSession}. If no one is set, then {@link IllegalStateException}<br>
   * is thrown!
   *
   * @return {@link RenderSession} , never null
   */
  @Nonnull
  public static RenderSession getCurrent() {
    return INSTANCE.getSession();
  }

  /**
   * Checks if a {@link RenderSession} is available
   *
   * @return true=a {@link RenderSession} is set;false= there is no {@link RenderSession}
   */
  public static boolean exists() {
    // Unlike getCurrent this never throws.
    return INSTANCE.threadLocal.get() != null;
  }

  /**
   * returns the active {@link RenderSession} for the current thread. If no one is set, then {@link IllegalStateException}<br>
   * is thrown!
   *
   * @return {@link RenderSession} not null
   */
  @Nonnull
  private RenderSession getSession() {
    RenderSession session = threadLocal.get();
    if (session == null) {
      throw new IllegalStateException("RenderSession is null");
    }
    return session;
  }

  /**
   * Accesses the ThreadLocal content of another Thread, if this is running. Access is done via reflektion.
   * 
   * @param thread The Thread to analyse.
   * @return The RenderSession of the other Thread, or null if there is no RenderSessionEntry.
   * @throws Exception every Exception occurs with Reflection
   */
  @Nullable
  public static RenderSession getViaReflektion( Thread thread ) throws Exception {
    // Reads another thread's ThreadLocal through private JDK internals; on runtimes that block
    // this access, the reflection calls throw.
    Method m = ThreadLocal.class.getDeclaredMethod( "getMap", Thread.class );
    m.setAccessible( true );
    Object threadLocalMap = m.invoke( INSTANCE.threadLocal, thread );
    if( threadLocalMap != null ) {
      m = threadLocalMap.getClass().getDeclaredMethod( "getEntry", ThreadLocal.class );
      m.setAccessible( true );
      // A null entry means the other thread never set this ThreadLocal or has removed it.
      Object entry = m.invoke( threadLocalMap, INSTANCE.threadLocal );
      if( entry != null ) {
        Field f = entry.getClass().getDeclaredField( "value" );
        f.setAccessible( true );
        return (RenderSession)f.get( entry );
      }
    }
    return null;
  }

  /**
   * sets the {@link RenderSession} for the current thread. This is simultaneously part of a ThreadLocal.
   *
   * @param session {@link RenderSession}
   * @throws IllegalArgumentException one of the params were wrong
   */
  static void setSession( RenderSession session ) throws IllegalArgumentException {
    INSTANCE.storeSession( session );
  }

  /**
   * set the {@link RenderSession} to the specified value.
   *
   * @param session impl. of {@link RenderSession}
   * @throws IllegalArgumentException RenderSession session is null
   */
  private void storeSession( RenderSession session ) throws IllegalArgumentException {
    if( session == null ) {
      throw new IllegalArgumentException( "RenderSession is null" );
    }
    threadLocal.set( session );
  }

  /**
   * Removes the {@link RenderSession} of the current thread.<br>
   * After this call {@link #exists()} will return false.
   */
  static void remove() {
    INSTANCE.removeSession();
  }

  /**
   * removed the {@link RenderSession}.
   */
  private void removeSession() {
    threadLocal.remove();
  }

  /**
   * If you will execute {@link RenderSession} for custom threads must use this access to have the <br>
   * instance on the right thread available. Use after completion {@link #removeForCustomThread(RenderSession)}.
   * 
   * @param session {@link RenderSession} set on calling thread, is only successful, if no one was set before
   * @return true if successful, otherwise false
   */
  public static boolean putForCustomThread( RenderSession session ) {
    // Refuses to overwrite an existing session, so the caller's session on this thread stays in
    // place.
    if( exists() ) {
      return false;
    }
    setSession( session );
    session.copyThreadLocal();
    return true;
  }

  /**
   * Removes the {@link RenderSession}, related to custom thread. Use only in success {@link #putForCustomThread(RenderSession)};
   * 
   * @param session must not be null, remove is only possible if the same session was put before
   */
  public static void removeForCustomThread( RenderSession session ) {
    // Reference comparison: only the same instance put earlier is removed, so a different session
    // installed meanwhile is left alone.
    if( INSTANCE.threadLocal.get() == session ) {
      INSTANCE.threadLocal.remove();
      session.resetThreadLocal();
    }
  }

}
