package com.brametix.util.thread;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ThreadUtil {

	/**
	 * 진행 대화상자에서 작업을 별도 쓰레드로 실행한다(취소 가능). 작업 중 오류는 RuntimeException 으로 전달되고, 취소는 그냥 끝난다.
	 */
	public static void runProgressDialog(IRunnableWithProgress runnable) {
		try {
			new ProgressMonitorDialog(null).run(true, true, runnable);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException re) throw re;
			throw new RuntimeException(cause.getMessage(), cause);
		} catch (InterruptedException e) {
			// 취소됨
		}
	}
}
