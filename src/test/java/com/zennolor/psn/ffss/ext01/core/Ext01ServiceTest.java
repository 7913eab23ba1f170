/*
 * Runs the whole ext01 service under a licence that does not match this machine. It checks that
 * the camera's received data is left alone: the feature-generate hash shows "-2" for rcvdata, the
 * received id stays in `tmprcv`, and `license_status` gets no rows.
 */
package com.zennolor.psn.ffss.ext01.core;

import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.CAMERA_DIR;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.RCV_DB;
import static com.zennolor.psn.ffss.ext01.core.Ext01Fixture.face;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.START;
import static com.zennolor.psn.ffss.ext01.core.Ext01JobsTest.send;
import static com.zennolor.test.TestSupport.await;
import static com.zennolor.test.TestSupport.column;
import static com.zennolor.test.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Ext01Service（ランチャーの起動）: 有効なライセンスがなければカメラ一覧は空で、カメラの受信データは処理しない
 */
class Ext01ServiceTest {

	@Test
	void withoutALicenceNoCameraDataIsTaken() throws Exception {
		// The fixture's `close` runs after `stopService`, so it cleans up once the service has
		// stopped.
		try (Ext01Fixture f = new Ext01Fixture()) {
			// この機械のネットワークカードに合わないライセンスはカメラを許さない
			sql("INSERT INTO license(seq, license_key, expiration_date) VALUES (1, '1234567830123456', '2099-12-31')");
			// This is area 81 and data number 1, with a seed-0 face at dx 0 and premise
			// "11000000", which marks the data as tracking complete.
			String id = f.receive(81, START, send(200), 1, face(CAMERA_DIR.resolve("s1/a.jpg"), 0, 0), "11000000");
			Ext01Service service = new Ext01Service();
			service.startService(new String[0]);
			try {
				// The test polls for up to 10 seconds for the hash field the service writes.
				assertTrue(await(() -> "-2".equals(f.hash(DB, "ext01_face_feature_generate").get("rcvdata")), 10000));
				assertTrue(f.list(RCV_DB, "tmprcv").contains(id));
				assertEquals(List.of("0"), column("SELECT count(*) FROM license_status"));
			} finally {
				service.stopService(new String[0]);
			}
		}
	}
}
