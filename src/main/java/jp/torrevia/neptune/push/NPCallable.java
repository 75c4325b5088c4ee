package jp.torrevia.neptune.push;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * ローカルプッシュ用の公開APIメソッドに付けるアノテーションクラス
 * 
 *
 */
@Target(value={ElementType.METHOD})
public @interface NPCallable {}
