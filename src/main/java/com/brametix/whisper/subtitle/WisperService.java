/*
 * Builds an SRT subtitle file next to a video. It extracts the audio, splits it into fixed-length
 * WAV chunks, runs the external whisper main executable over all chunks so that it writes JSON,
 * parses that JSON, can translate the text to Korean with GoogleTranslator, and writes numbered
 * SRT entries. Static fields, shared by all instances, hold the temp folder, the executable path
 * and a flag that is set once the binaries are in place; the constructor runs this check until it
 * succeeds. runJob calls the four stages in a fixed order inside a progress dialog. Between
 * stages, the chunk names and the video path are passed through instance fields.
 */
package com.brametix.whisper.subtitle;

import com.brametix.core.trans.GoogleTranslator;
import com.brametix.core.trans.TransResult;
import com.brametix.model.type.LanguageType;
import com.brametix.util.Utils;
import com.brametix.util.file.FileUtil;
import com.brametix.util.thread.ThreadUtil;
import com.brametix.whisper.WhisperModelType;
import com.brametix.whisper.subtitle.TranscriptionData.Transcription;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bramp.ffmpeg.io.ProcessUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WisperService {
	
	private static final Logger logger        = LoggerFactory.getLogger(WisperService.class);
	
	/**
	 * Becomes true only when both binaries were extracted and both paths are known; until then
	 * runJob refuses to start.
	 */
	static boolean DEPEND_FILE_CHECKED = false;
	static String WHISPER_DIR_PATH = "";
	static String MAIN_EXE_PATH = "";
	
	String modelPath;
	
	WhisperModelType whisperModelType = WhisperModelType.Small;
	LanguageType    langType        = LanguageType.Japanese;
	boolean         korTrans        = true;
	
	List<String> audioNameList = new ArrayList<>();
	String videoPath;
	
	/**
	 * Matches an underscore followed by three digits; for example, "_004" in a chunk name yields
	 * sequence 4.
	 */
	static Pattern SEQ_PTN = Pattern.compile("(_)([0-9]{3})");
	/**
	 * Captures the 1 to 3 digits before a percent sign; for example, "progress = 45%" yields 45.
	 */
	static Pattern PROGRESS_PTN = Pattern.compile("([0-9]{1,3})(%)");
	
	/**
	 * Chunk length in seconds, stored on every parsed Transcription together with its chunk
	 * sequence.
	 */
	int audio_split_sec = 180;
	
	public WisperService(WhisperModelType whisperModelType, LanguageType langType, boolean korTrans) {
		this.whisperModelType = whisperModelType;
		this.langType = langType;
		this.korTrans = korTrans;
		
		if(!DEPEND_FILE_CHECKED) checkDepend();
		
		// Larger models get longer chunks: Tiny 180 s, Base 300 s, Small 600 s, any other model
		// 1200 s.
		if(whisperModelType == WhisperModelType.Tiny) {
			audio_split_sec = 180;
		} else if(whisperModelType == WhisperModelType.Base) {
			audio_split_sec = 300;
		} else if(whisperModelType == WhisperModelType.Small) {
			audio_split_sec = 600;
		} else {
			audio_split_sec = 1200;
		}
		
		this.modelPath = WhisperHelper.getModelPath(whisperModelType);
	}
	
	/**
	 * On the first call it deletes every file in the whispercpp temp folder except the two
	 * binaries, then extracts the binaries through WhisperHelper and records their paths. An
	 * IOException is only logged and leaves the flag false, so the next constructor tries again.
	 */
	private void checkDepend() {
		//extract whisper dlls
		if(Utils.isEmpty(WHISPER_DIR_PATH)) {
			File tempDir = new File(System.getProperty("java.io.tmpdir"));
			if (!tempDir.exists()) throw new RuntimeException("temp dir can not access.");

			File whisperDir = new File(tempDir, "whispercpp");
			if (!whisperDir.exists()) {
				whisperDir.mkdir();
			}
			//temp 폴더 정리
			for(File file : whisperDir.listFiles()) {
				if(("whisper.dll".equalsIgnoreCase(file.getName()))
					|| "main.exe".equalsIgnoreCase(file.getName())) {
					continue;
				}
				
				file.delete();
				System.out.println("whipser temp dir file delete : " + file.getName());
			}
			
			WHISPER_DIR_PATH = whisperDir.getAbsolutePath();
		}
		
		try {
			boolean f1 = WhisperHelper.extractBinary(WHISPER_DIR_PATH, "whisper.dll");
			boolean f2 = WhisperHelper.extractBinary(WHISPER_DIR_PATH, "main.exe");
			
			if(Utils.isEmpty(MAIN_EXE_PATH)) {
				File file = new File(WHISPER_DIR_PATH, "main.exe");
				if (file.exists()) {
					MAIN_EXE_PATH = file.getAbsolutePath();
				}
			}
			
			if(f1 && f2 
					&& Utils.isNotEmpty(WHISPER_DIR_PATH)
					&& Utils.isNotEmpty(MAIN_EXE_PATH) 
					) {
				DEPEND_FILE_CHECKED = true;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("필수 파일 체크중 오류", e);
		}
	}
	
	public void runJob(String videoPath) {
		if(!DEPEND_FILE_CHECKED) {
			throw new RuntimeException("AI 자막 생성 기능을 위한 필수 파일이 누락되었습니다.");
		}
		
		// The 100 ticks are split 10 for audio, 80 for whisper, 7 for parsing and translation, and
		// 3 for writing.
		ThreadUtil.runProgressDialog(monitor -> {
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
			String msg = "AI 자막 구성중 : 오디오추출 ➔ 음성분석 ➔ 번역 ➔ SRT파일 출력";
			if(!korTrans) msg = "AI 자막 구성중 : 오디오추출 ➔ 음성분석 ➔ SRT파일 출력";			
			subMonitor.setTaskName(msg );
			
			File videoFile = new File(videoPath);
			if(!videoFile.exists()) throw new RuntimeException("비디오 파일이 존재하지 않습니다.:" + videoPath);
			
			this.videoPath = videoPath;
			
			SubMonitor aMonitor = subMonitor.split(10);
			//비디오로 부터 오디오 추출
			boolean audioPrepare = prepareAudio(aMonitor);
			if(!audioPrepare) throw new RuntimeException("오디오 파일을 만들수 없습니다.");
			
			SubMonitor wMonitor = subMonitor.split(80);
			//whisper 실행
			runWhisper(wMonitor);
			
			SubMonitor jMonitor = subMonitor.split(7);
			//json 파일 읽어서 번역 실행
			List<Transcription> transList = readJsonAndTrans(jMonitor);
			
			SubMonitor sMonitor = subMonitor.split(3);
			// 자막파일 생성
			makeSubtitle(sMonitor, transList);
		});
	}


	
	private boolean prepareAudio(IProgressMonitor monitor) throws InterruptedException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
		subMonitor.subTask("영상에서 오디오를 추출하고 있습니다..");
		
		// The current millisecond time is used as the file-name prefix, so this run's chunks are
		// named like <millis>_000.wav, and whisper's JSON output is named after each chunk.
		String audioFilePrefixName = String.valueOf(System.currentTimeMillis());
		String audioPath = WHISPER_DIR_PATH + File.separator + audioFilePrefixName + ".wav";
		
		AudioExtract.audioExtract(videoPath, audioPath);
		
		File audioFile = new File(audioPath);
		if(!audioFile.exists()) {
			logger.error("audio file failed : " + audioPath);
			return false;
		}
		
		subMonitor.worked(1);
		
		if(monitor.isCanceled()) throw new InterruptedException("작업 중단..");
		
		AudioExtract.splitAudio(audioPath, audioFilePrefixName, audio_split_sec);
		
		// Collects consecutive chunk files from _000 and stops at the first one missing. At most
		// 50 are taken; with 600-second chunks that covers the first 30000 s, which is 500
		// minutes.
		for(int i=0; i<50; i++) {
			String splitFileName = audioFilePrefixName + "_%03d.wav".formatted(i);
			
			File splitFile = new File(WHISPER_DIR_PATH, splitFileName);
			if(!splitFile.exists()) break;
			
			audioNameList.add(splitFileName);
		}
		
		subMonitor.worked(1);
		subMonitor.done();
		
		if(Utils.isEmpty(audioNameList)) return false;
		
		return true;
	}

	
	private void runWhisper(IProgressMonitor monitor) {
		int total = audioNameList.size();
		// Each chunk is worth 100 ticks. Because prev is overwritten by every reading, a later
		// chunk that restarts at a low percentage starts counting again. For example, readings 30
		// and 100 add 30 and 70; a next reading of 5 adds nothing, and then 40 adds 35.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100 * total);
		subMonitor.subTask("음성을 받아 쓰고 있습니다..");
		
		
		// The chunk names are relative and resolve against the working directory set below. -oj
		// makes whisper write a <chunk>.wav.json file for each input, which readJsonAndTrans
		// reads, and -pp prints the progress lines parsed in the loop.
		List<String> cmd = ImmutableList.<String>builder()
				.add(MAIN_EXE_PATH)
				.add("-m")
				.add(modelPath)
				.add("-f")
				.addAll(audioNameList)
				.add("-l")
				.add(langType.getCode())
				.add("-oj")
				.add("-pp")
				.build();
		
		ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        processBuilder.directory(new File(WHISPER_DIR_PATH));
        // A single reader then sees both the progress lines and the segment lines on one stream.
        processBuilder.redirectErrorStream(true); // 표준 에러와 표준 출력을 합침

        // 환경 변수 설정
        processBuilder.environment().put("LANG", "en_US.UTF-8");

        try {
            Process process = processBuilder.start();

            // UTF-8 인코딩으로 입력 스트림 읽기
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)
            );
            
            String line;
            int prev = 0;
            
            while ((line = reader.readLine()) != null) {
            	// Cancelling destroys the process, and the loop ends once its output stream
            	// closes.
            	if(subMonitor.isCanceled()) {
            		process.destroy();
            	}
            	
            	if(line.contains("progress")) {
            		Matcher m = PROGRESS_PTN.matcher(line);
            		if(m.find()) {
            			String pStr = m.group(1);
            			int current = Integer.parseInt(pStr);
            			
            			if(current > prev) {
            				int gap = current - prev;
            				subMonitor.worked(gap);
            			}
            			
            			prev = current;
            		}
            	} else if(Utils.isNotEmpty(line) && line.contains("-->")) {
            		subMonitor.subTask("음성 분석중.. : " + line);
            	}
            	
            	System.out.println(line);
            }
            reader.close();
            process.getOutputStream().close();
            
            try {
				// Waits at most one second after the output ends. A non-zero exit or a timeout
				// becomes an IOException that is only logged here, so runJob still goes on to
				// parse whatever JSON exists.
				if (ProcessUtils.waitForWithTimeout(process, 1, TimeUnit.SECONDS) != 0) {
				    throw new IOException("returned non-zero exit status. Check stdout.");
				}
			} catch (TimeoutException e) {
				throw new IOException("Timed out waiting for ...  to finish.");
			}

        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Whisper 실행중 오류", e);
        }
	}
	
	private List<Transcription> readJsonAndTrans(IProgressMonitor monitor) {
		if(Utils.isEmpty(audioNameList)) return null;
		
		SubMonitor subMonitor = SubMonitor.convert(monitor, 1);
		subMonitor.subTask("자막을 번역하고 있습니다..");
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		List<Transcription> allTransDataList = new LinkedList<>();
		
		for(String audioName : audioNameList) {
			Matcher m = SEQ_PTN.matcher(audioName);
			
			// Stays -1 when the name has no _NNN part; such chunks are skipped, as are chunks
			// without a JSON file.
			int seq = -1;
			if(m.find()) {
				String seqStr = m.group(2);
				seq = Integer.parseInt(seqStr);
			}
			
			String jsonPath = WHISPER_DIR_PATH + File.separator + audioName + ".json";
			File jsonFile = new File(jsonPath);
			if(!jsonFile.exists() || seq == -1) {
				System.out.println("not found json file : " + jsonPath);
				continue;
			}
			
			try(BufferedReader br = new BufferedReader(new FileReader(jsonFile))){
				TranscriptionData transcriptionData = gson.fromJson(br, TranscriptionData.class);
				List<Transcription> transcriptionList = transcriptionData.getTranscription();

				for(Transcription t : transcriptionList) {
					t.setSeq(seq);
					t.setSplitSec(audio_split_sec);
					
					// Drops any segment whose text contains one of four fixed phrases.
					if(!t.getText().contains("ご視聴ありがとうございました")
						&& !t.getText().contains("(音楽)")
						&& !t.getText().contains("(音が聞こえたら)")
						&& !t.getText().contains("[breathing]")) {
						allTransDataList.add(t);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(korTrans) {
			// Collects each distinct trimmed, non-empty text once, so repeated lines are sent for
			// translation only once. Results are mapped back by trimmed text, and a segment keeps
			// its original text when no translation comes back.
			List<String> tranTargetList = new ArrayList<>();
			for(Transcription t : allTransDataList) {

				String text = t.getText().trim();
				if(Utils.isEmpty(text)) continue;
				if(tranTargetList.contains(text)) continue;

				tranTargetList.add(text);
			}
			
			if(Utils.isNotEmpty(tranTargetList)) {
				GoogleTranslator trans = new GoogleTranslator();
				trans.addTargetText(tranTargetList);
				
				TransResult tranResult = trans.translate(langType.getCode(), "ko");
				if(tranResult != null) {
					for(Transcription t : allTransDataList) {
						String org = t.getText().trim();
						String kor = tranResult.getTrans(org);
						if(Utils.isEmpty(kor)) kor = org;
						t.setTransText(kor);
					}
				} else {
					logger.error("번역에 오류 발생 : tranResult is null ");
				}
				
			} 
		} 
		
		subMonitor.worked(1);
		subMonitor.done();
		
		return allTransDataList;
	}

	
	private void makeSubtitle(IProgressMonitor monitor, List<Transcription> list) {
		if(Utils.isEmpty(list)) return;
		SubMonitor subMonitor = SubMonitor.convert(monitor, 1);
		subMonitor.subTask("자막을 출력하고 있습니다..");
				
		// The video path with its extension replaced, so movie.mp4 becomes movie.srt; FileWriter
		// overwrites any existing file.
		String srtFilePath = FileUtil.getExceptExt(videoPath) + ".srt";
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(srtFilePath))) {
            int i = 1;

            for (Transcription subtitle : list) {
            	// Entries with empty text are skipped before i is incremented, so the SRT numbers
            	// stay consecutive.
            	String text = korTrans ? subtitle.getTransText() : subtitle.getText().trim();
            	if(Utils.isEmpty(text)) continue;
            	
            	writer.write(String.valueOf(i++));
                writer.newLine();

                writer.write(subtitle.getFrom() + " --> " + subtitle.getTo());
                writer.newLine();

                writer.write(text);
                writer.newLine();

                writer.newLine(); // 빈 줄 추가
            }
            
        } catch (IOException e) {
            System.err.println("파일 쓰기 중 오류 발생: " + e.getMessage());
            logger.error("자막쓰기중 오류발생", e);
        }
		
		subMonitor.worked(1);
		subMonitor.done();
	}
	
	
	
}
