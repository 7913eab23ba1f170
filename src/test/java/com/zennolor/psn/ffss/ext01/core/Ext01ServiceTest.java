package com.zennolor.psn.ffss.ext01.core;

import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.CAMERA_DIR;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.RCV_DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.face;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.START;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.send;
import static com.zennolor.test.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Ext01Service（ランチャーの起動）: ライセンスがなければカメラ一覧は空で、カメラの受信データは処理しない
 */
class Ext01ServiceTest {

	@Test
	void withoutALicenceNoCameraDataIsTaken() throws Exception {
		try (Ext01Fixture f = new Ext01Fixture()) {
			String id = f.receive(81, START, send(200), 1, face(CAMERA_DIR.resolve("s1/a.jpg"), 0, 0), "11000000");
			Ext01Service service = new Ext01Service();
			service.startService(new String[0]);
			try {
				assertTrue(await(() -> "-2".equals(f.hash(DB, "ext01_face_feature_generate").get("rcvdata")), 10000));
				assertTrue(f.list(RCV_DB, "tmprcv").contains(id));
			} finally {
				service.stopService(new String[0]);
			}
		}
	}
}
