<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <!-- adds each line's total: qty times price -->
  <xsl:template match="/order">
    <order>
      <xsl:for-each select="line">
        <line><xsl:copy-of select="*"/><total><xsl:value-of select="qty * price"/></total></line>
      </xsl:for-each>
    </order>
  </xsl:template>
</xsl:stylesheet>
