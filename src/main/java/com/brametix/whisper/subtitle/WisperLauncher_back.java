/*
 * Loads a whisper model through the JNA bindings, reads one WAV file, turns its 16-bit
 * little-endian PCM bytes into floats in the range -1 to 1, transcribes them as Japanese with
 * greedy sampling and prints each segment with its start and end times. The static initializer
 * sets the native library search path before the shared WhisperCpp instance is created, so the
 * path is in place when JNA first loads the library. The constructor copies two bundled binaries
 * into a temp subfolder; main never calls it and works only with the static instance.
 */
package com.brametix.whisper.subtitle;

import io.github.ggerganov.whispercpp.WhisperCpp;
import io.github.ggerganov.whispercpp.bean.WhisperSegment;
import io.github.ggerganov.whispercpp.params.CBool;
import io.github.ggerganov.whispercpp.params.WhisperFullParams;
import io.github.ggerganov.whispercpp.params.WhisperSamplingStrategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WisperLauncher_back {

    /**
     * Created once in the static initializer, after jna.library.path has been set, and shared by
     * every use of the class.
     */
    private static WhisperCpp whisper;
    /**
     * Becomes true only when initContext returns without throwing.
     */
    private static boolean modelInitialised = false;

    static {
        // whisper.dll 경로 설정
        System.setProperty("jna.library.path", "E:\\whisper-java\\ggerganov-whisper.cpp-c7b6988\\bin\\Release");

        // WhisperCpp 인스턴스 생성
        whisper = new WhisperCpp();
    }

    /**
     * An IOException is printed rather than rethrown, so construction still completes when a
     * resource is missing or cannot be written.
     */
    public WisperLauncher_back() {
        try {
            extractBinary("whisper.dll");
            extractBinary("main.exe");
        } catch (IOException e) {
            e.printStackTrace();
        }
        

    }


    /**
     * Copies a class-path resource to <tmpdir>/whispercpp/<fileName>. If a file of that name
     * already exists there, nothing is read or compared. The method either throws or returns true.
     */
    private boolean extractBinary(String fileName) throws IOException {

		System.out.println("Whisper extract to temp");
		
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		if (!tempDir.exists()) {
			throw new IOException("temp dir can not access.");
		}
		
		File whisperDir = new File(tempDir, "whispercpp");
		if (!whisperDir.exists()) {
			whisperDir.mkdir();
		}
		
		File binaryFile = new File(whisperDir, fileName);
		if (binaryFile.exists()) {
			return true;
		}
		
		// The name has no leading slash, so it is looked up relative to this class's package.
		InputStream in = WisperLauncher_back.class.getResourceAsStream(fileName);
		if (in == null) {
			throw new IOException("Failed to find : " + fileName);
		}
		// Both streams are listed in try-with-resources, so they are closed even when a read or
		// write fails partway. The copy runs in 1024-byte chunks.
		try (in; FileOutputStream out = new FileOutputStream(binaryFile.getAbsolutePath())) {
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		}
		
		return true;
	}
	
    /**
     * 문자열을 fromEncoding 바이트로 변환한 뒤 toEncoding 바이트 배열로 변환하는 메서드
     * @param text 원본 문자열
     * @param fromEncoding 원본 인코딩
     * @param toEncoding 변환할 인코딩
     * @return toEncoding으로 변환된 바이트 배열
     */
    public static byte[] convertEncoding(String text, Charset fromEncoding, Charset toEncoding) {
        // 원본 문자열을 바이트 배열로 변환
        byte[] fromBytes = text.getBytes(fromEncoding);
        // 바이트 배열을 문자열로 다시 변환
        String intermediateString = new String(fromBytes, fromEncoding);
        // 변환하고자 하는 인코딩으로 문자열을 바이트 배열로 변환
        byte[] toBytes = intermediateString.getBytes(toEncoding);

        return toBytes;
    }

    /**
     * 프로그램 실행 메소드
     * @param args
     * @throws IOException 
     * @throws UnsupportedAudioFileException 
     */
    public static void main(String[] args) throws UnsupportedAudioFileException, IOException {
        // 모델 로딩
        String modelName = "E:\\whisper-java\\whisper-cpp\\ggml-base-q5_1.bin";
        try {
            whisper.initContext(modelName);
            modelInitialised = true;
        } catch (FileNotFoundException e) {
            System.out.println("Model "+ modelName + " not found");
        }
        String filePath = "E:\\whisper-java\\jap.wav";
        filePath = "E:\\output2.wav";

        // 오디오 파일을 읽기 위한 AudioInputStream 생성
        File file = new File(filePath);
        AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file);

        // bytes to float 변환
        try {
            // available() is taken as the whole stream length, and a single read(b) further down
            // fills this buffer.
            byte[] b = new byte[audioInputStream.available()];
            // Each sample is two bytes, so there are half as many floats as bytes; for example,
            // 32000 bytes give 16000 samples.
            float[] floats = new float[b.length / 2];

            // 브리지 파라미터 생성
            WhisperFullParams params = whisper.getFullDefaultParams(WhisperSamplingStrategy.WHISPER_SAMPLING_GREEDY);
            params.language = "ja";
            // The callback prints each progress value, while print_progress is switched off for
            // the library's own progress output.
            params.setProgressCallback( (ctx, state, value, user_data) -> {
                System.out.println("progress: "+ value);
            });
            params.print_progress = CBool.FALSE;
            // 오디오 파일 읽기
            audioInputStream.read(b);
            for(int i = 0, j=0; i < b.length; i+=2, j++){
                // Little-endian signed 16-bit: the high byte b[i+1] keeps its sign after the
                // shift, and the low byte is masked to 0..255. For example, bytes 0xFF,0x7F give
                // 32767, which maps to 1.0, and bytes 0x00,0x80 give -32768, which maps to about
                // -1.00003.
                int intSample = b[i+1] << 8 | b[i] & 0xFF;
                float floatSample = intSample / 32767.0f;

                floats[j] = floatSample;
            }

            // 음성 인식 작업 수행
            List<WhisperSegment> results = whisper.fullTranscribeWithTime(params, floats);
            for (WhisperSegment segment : results) {
                String sText = segment.getSentence();

                System.out.println(segment.getStart() + " ~ " +segment.getEnd() + " : "+ sText);
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            // 자원 반환
            try {
                // Closed in finally, so the stream is released whether transcription succeeds or
                // throws.
                audioInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }




}
